package de.zendalio;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseRevocationChecker {

    // constants
    public static final String licenseHostSuffix = CipherUtil.decryptSafe("", "", CipherUtil.CipherSpec.OBF);
    public static final String revokedCacheKey = "licenseRevoked";
    public static final byte[] expiredAddress = {1, 0, 0, 0};


    // fields
    private final ModuleLogger logger;
    private final ModuleDescriptor moduleInfo;
    private final ModuleScopes licenseCache;
    private final SystemInfoProvider hostInfo;

    @Autowired
    public LicenseRevocationChecker(ModuleLogger logger, ModuleDescriptor moduleInfo,
                                    ModuleScopes licenseCache, SystemInfoProvider hostInfo) {
        this.logger = logger;
        this.moduleInfo = moduleInfo;
        this.licenseCache = licenseCache;
        this.hostInfo = hostInfo;
    }

    public LicenseRevocationChecker(ModuleEnvironment environment) {
        this.logger = environment.getLogger();
        this.moduleInfo = new ModuleDescriptor(environment);
        this.licenseCache = new ModuleScopes(environment);
        this.hostInfo = new SystemInfoProvider(environment);
    }


    // check license revocation
    public boolean isRevoked() {
        try {
            // Failures outside the lookup itself, including reading the scope map, end in the
            // outer catch and report not revoked.
            Map<Object, Object> cache = licenseCache.getModuleScope();
            try {
                boolean checkResult = checkLicenseHost(buildQueryName());
                // A successful lookup always refreshes the cache: set on revocation, removed
                // otherwise.
                if (checkResult)
                    cache.put(revokedCacheKey, "true");
                else
                    cache.remove(revokedCacheKey);
                return checkResult;
            } catch (UnknownHostException e) {
                if (cache.get(revokedCacheKey) != null) {
                    logger.trace("uhe but cached revo");
                    return true;
                } else {
                    logger.trace("uhe without cached revo");
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    // check license host
    private boolean checkLicenseHost(String queryName) throws UnknownHostException {
        try {
            // Sets the JVM-wide DNS cache lifetime to 900 seconds (15 minutes), so repeated checks
            // within that time reuse a cached answer; a SecurityException leaves the setting
            // unchanged.
            Security.setProperty("networkaddress.cache.ttl", String.valueOf(60 * 15));
        } catch (SecurityException e) {
        }

        logger.trace("Check license " + queryName);

        String checkHost = queryName + licenseHostSuffix;

        // Any other resolved address, or a name that resolves at all to something else, means not
        // revoked.
        InetAddress inetAddress = InetAddress.getByName(checkHost);

        if (InetAddress.getByAddress(expiredAddress).equals(inetAddress)) {
            logger.error("\n\n" +
                    "*** Subscription ended/expired. Disabling module. Please contact your module retailer ***" +
                    "\n\n");
            return true;
        }
        return false;
    }

    // server license key without dashes, or the hardware id as fallback
    private String getHardwareId() {
        // Normalized like LicenseFactory2's hash key, but the hardware id fallback gets an "hw"
        // prefix and is not lower-cased.
        String serverLicenseKey = hostInfo.getServerLicenseKey();
        if (StringUtils.isNotBlank(serverLicenseKey)) {
            return serverLicenseKey.replace("-", "").toLowerCase();
        } else {
            return "hw" + hostInfo.getHardwareId();
        }
    }

    // build query name
    private String buildQueryName() {
        // The host version's parts are reversed, so "8.1.2" becomes "2.1.8".
        String starfaceVersion = String.join(".", Arrays.asList(hostInfo.getVersion().split("\\.")).reversed());
        long moduleVersion = moduleInfo.getModuleVersion();
        String hardwareId = getHardwareId();
        String moduleId = moduleInfo.getModuleId();
        // Example: version "8.1.2", module version 5 and key "ab12cd" give "2.1.8.5.ab12cd."
        // followed by the module id.
        return String.format("%s.%s.%s.%s", starfaceVersion, moduleVersion, hardwareId, moduleId);
    }
}
