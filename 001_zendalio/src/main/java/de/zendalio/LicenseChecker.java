package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.util.List;

/**
 * This class wraps helper classes to check the module license
 */
public class LicenseChecker {
    /**
     * Check the license of the current module
     *
     * @param runtimeEnvironment          runtime environment
     * @param ownModuleLicense            license of the current module
     * @param moduleMetaInfoLicense       license key the license source is built from
     * @param allowNonProductionLicense   true, if non-production licenses are allowed
     * @param allowExpiredLicense         true, if expired licenses are allowed
     *
     * @return license valid
     */
    public boolean checkLicense(IRuntimeEnvironment runtimeEnvironment,
                                String ownModuleLicense,
                                String moduleMetaInfoLicense,
                                boolean allowNonProductionLicense,
                                boolean allowExpiredLicense) {
        ModuleEnvironment moduleEnvironment = new ModuleEnvironment(runtimeEnvironment);
        ModuleLogger logger = moduleEnvironment.getLogger();
        LicenseStatusService licenseStatusService = new LicenseStatusService(moduleEnvironment);
        LicenseSource licenseSource = LicenseSource.ofLicenseKey(moduleMetaInfoLicense, allowNonProductionLicense);
        LicenseService licenseService = new LicenseService(moduleEnvironment, licenseSource, licenseStatusService);

        // check online license
        OnlineLicenseLoader onlineLicenseLoader = new OnlineLicenseLoader(moduleEnvironment);
        logger.debug("Check license");
        try {
            List<String> licenses = onlineLicenseLoader.loadOnlineLicenses();
            for (String licenseTheOne : licenses) {
                if (licenseService.applyLicenseIfValid(licenseTheOne, allowExpiredLicense).isValid()) {
                    // the first valid license is applied, the rest are ignored
                    return licenseStatusService.isLicenseValid();
                }
            }
        } catch (Exception ex) {
            logger.errorException(ex);
        }

        // try local license parsing/validation
        licenseService.applyLicense(ownModuleLicense, allowExpiredLicense);

        return licenseStatusService.isLicenseValid();
    }
}
