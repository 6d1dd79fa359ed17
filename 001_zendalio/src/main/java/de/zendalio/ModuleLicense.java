/*
 * Result of license parsing: the key that was checked, the host data it was checked against, and
 * what it grants. LicenseFactory2 builds valid ones with the parsed limit, date and features, and
 * invalid ones with maxUsers 0, no date and an empty feature list. All fields are final, but the
 * feature list is held as passed in.
 */
package de.zendalio;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

@ApiModel
public class ModuleLicense implements ModuleTag {
    private final String moduleLicenseKey;
    private final String serverLicenseKey;
    private final String hardwareId;

    private final String installationHash;
    /**
     * 0 for an invalid key; Integer.MAX_VALUE means no user limit.
     */
    private final int maxUsers;
    /**
     * Null when the key carries no date.
     */
    private final LocalDate expirationDate;
    private final boolean validKey;

    private final List<String> features;

    // constructor
    public ModuleLicense(String moduleLicenseKey, String serverLicenseKey, String hardwareId, String installationHash, int maxUsers, LocalDate expirationDate, boolean validKey, List<String> features) {
        this.moduleLicenseKey = moduleLicenseKey;
        this.serverLicenseKey = serverLicenseKey;
        this.hardwareId = hardwareId;
        this.installationHash = installationHash;
        this.maxUsers = maxUsers;
        this.expirationDate = expirationDate;
        this.validKey = validKey;
        this.features = features;
    }

    // getters
    public String getModuleLicenseKey() {
        return moduleLicenseKey;
    }

    public String getServerLicenseKey() {
        return serverLicenseKey;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getInstallationHash() {
        return installationHash;
    }

    public boolean isValidKey() {
        return validKey;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    /**
     * Returns -1 when there is no date; otherwise midnight of that date in the JVM default time
     * zone, so the same date gives different millis on hosts in different zones.
     */
    public Long getExpirationMillis() {
        if (expirationDate == null)
            return -1L;
        return expirationDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public List<String> getFeatures() {
        return features;
    }
}
