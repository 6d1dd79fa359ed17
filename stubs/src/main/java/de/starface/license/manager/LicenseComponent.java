/*
 * Stand-in for the PBX host's licence component: the server licence, licence token, hardware id,
 * user limits and licensed users per feature, held in memory. It has no server licence until the
 * host sets one; it talks to no licence server.
 */
package de.starface.license.manager;

import de.starface.license.manager.ws.beans.license.License;
import de.starface.license.manager.ws.beans.license.LicenseToken;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public class LicenseComponent {

    /** Licensed features, by the name of the permission they license. */
    public enum Features {
        UCI_AUTOPROVISIONING("uci_autoprovisioning"),
        WINCLIENT_TERMINAL_SERVER("winclient_terminal_server"),
        MS_TEAMS_INTEGRATION("ms_teams_integration");

        private final String featureName;

        Features(String featureName) {
            this.featureName = featureName;
        }

        /** The feature of this name, or null when there is none. */
        public static Features getForFeatureName(String featureName) {
            for (Features feature : values()) {
                if (feature.featureName.equals(featureName)) {
                    return feature;
                }
            }
            return null;
        }
    }

    private final String hardwareId = System.getProperty("host.hardware.id", defaultHardwareId());
    private final Map<Features, Integer> licensedUsers = new EnumMap<>(Features.class);
    private License serverLicense;
    private LicenseToken licenseToken;
    private boolean cloudServerLicense;
    private int maxFullUsers;
    private int maxLightUsers;

    public License getServerLicense() {
        return serverLicense;
    }

    public void setServerLicense(License serverLicense, boolean cloud) {
        this.serverLicense = serverLicense;
        this.cloudServerLicense = cloud;
    }

    public LicenseToken getLicenseToken() {
        return licenseToken;
    }

    public void setLicenseToken(LicenseToken licenseToken) {
        this.licenseToken = licenseToken;
    }

    public boolean hasCloudServerLicense() {
        return cloudServerLicense;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public int getMaxFullUsers() {
        return maxFullUsers;
    }

    public int getMaxLightUsers() {
        return maxLightUsers;
    }

    public int getMaxUsers() {
        return maxFullUsers + maxLightUsers;
    }

    public void setUserLimits(int maxFullUsers, int maxLightUsers) {
        this.maxFullUsers = maxFullUsers;
        this.maxLightUsers = maxLightUsers;
    }

    public int getLicensedUsersOfFeature(Features feature) {
        return feature == null ? 0 : licensedUsers.getOrDefault(feature, 0);
    }

    public void setLicensedUsersOfFeature(Features feature, int users) {
        licensedUsers.put(feature, users);
    }

    private static String defaultHardwareId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        return UUID.nameUUIDFromBytes(host.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 12);
    }
}
