/*
 * License commands built from four services: reading the current status, applying a key entered by
 * the user, trying licenses fetched online, setting NFR features, and checking a module key
 * against several seeds. Each command that changes the license ends by calling getLicense, so
 * callers get the status as it stands after the change.
 */
package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseController {

    private final LicenseService licenseManager;
    private final LicenseFactory2 moduleLicenseValidator;
    private final OnlineLicenseLoader moduleLicenseProvider;
    private final LicenseStatusService licenseService;

    @Autowired
    public LicenseController(LicenseService licenseManager,
                             LicenseStatusService licenseService,
                             OnlineLicenseLoader moduleLicenseProvider,
                             LicenseFactory2 moduleLicenseValidator) {
        this.licenseManager = licenseManager;
        this.moduleLicenseValidator = moduleLicenseValidator;
        this.licenseService = licenseService;
        this.moduleLicenseProvider = moduleLicenseProvider;
    }

    /**
     * The only command in this class that names DefaultPermissionChecker as its checker.
     */
    @CoreCommand(command = "GET_LICENSE", async = false, checker = DefaultPermissionChecker.class)
    public LicenseInfo getLicense() {
        return licenseService.getLicenseStatus();
    }

    @CoreCommand(command = "RELOAD_ONLINE_MODULE_LICENSE", async = false)
    public LicenseInfo reloadOnlineModuleLicense() {
        List<String> licenses = moduleLicenseProvider.loadOnlineLicenses();
        // Licenses are tried in the order loaded, and the loop stops at the first one
        // applyLicenseIfValid reports as applied; if none applies, or the list is empty, the
        // status is returned anyway.
        for (String l : licenses) {
            if (licenseManager.applyLicenseIfValid(l, true).isApplied()) {
                break;
            }
        }
        return getLicense();
    }

    @CoreCommand(command = "SET_LICENSE", async = false)
    public LicenseInfo setLicense(String licenseKey) {
        // Special keys are refused with IllegalArgumentException before applyLicense runs, so this
        // command cannot install them.
        if (SpecialLicenseKeys.isSpecialKey(licenseKey)) {
            throw new IllegalArgumentException("Special license keys cannot be set via this endpoint");
        }
        licenseManager.applyLicense(licenseKey, true);
        return getLicense();
    }

    @CoreCommand(command = "SET_NFR_LICENSE_FEATURES", async = false)
    public LicenseInfo setNfrLicenseFeatures(List<String> features) {
        // Features can only be set while an NFR license is present; otherwise
        // IllegalStateException is thrown before setFeatures is called.
        if (!licenseService.hasNfrLicense()) {
            throw new IllegalStateException("Current license is not an NFR license");
        }
        licenseService.setFeatures(features);
        return getLicense();
    }

    @CoreCommand(command = "VALIDATE_LICENSE", async = false)
    public List<ModuleLicense> validateLicense(ValidateLicenseRequest request) {
        // One ModuleLicense per seed, in seed order, all from the same module key; e.g. two seeds
        // give a list of two, no seeds an empty list.
        return request.seeds.stream()
                .map(s -> moduleLicenseValidator.createLicenseFromKey(request.moduleLicenseKey, s))
                .collect(Collectors.toList());
    }

    @ApiModel
    public static class ValidateLicenseRequest {
        public String moduleLicenseKey;
        public List<String> seeds;
    }

    @ApiModel
    public static class LicenseInfo {
        public String licenseKey;
        public boolean licenseValidKey;
        public long licenseExpiry;
        public int licenseUserLimit;
        public String licenseDetails;
        public List<String> licenseFeatures;
        public boolean licenseIsNfr;
        public boolean licenseIsValid;
        public int licenseUsedUsers;
        public boolean licenseIsOverUserLimit;
        public boolean licenseIsExpired;
        public JsonNode servicePlanInfos;
    }
}
