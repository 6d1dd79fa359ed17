/*
 * Handles a request to switch the licence type. It refuses with a LICENSE error unless the status
 * service reports an NFR licence, then either installs an empty licence state or asks the licence
 * service to reapply the current licence. Both successful branches answer with the status read
 * back after the change.
 */
package de.zendalio;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lets an NFR system switch the module to a test licence type (see {@link SpecialLicenseKeys}): unlicensed, or
 * back to its NFR licence. Nothing here licenses a module that is not licensed already.
 */
@Component
public class NfrLicenseService {
    private final LicenseStatusService statusService;
    private final LicenseService licenseService;
    private final FingerprintBuilder fingerprintBuilder;

    @Autowired
    public NfrLicenseService(LicenseStatusService statusService, LicenseService licenseService,
                             FingerprintBuilder fingerprintBuilder) {
        this.statusService = statusService;
        this.licenseService = licenseService;
        this.fingerprintBuilder = fingerprintBuilder;
    }

    public ActionResponse applyLicenseType(String licenseType) {
        if (!statusService.hasNfrLicense()) {
            return ActionResponse.fail(ErrorCode.LICENSE);
        }
        // Trimming and upper-casing make " nfr " match NFR; a null type stays null, matches
        // neither constant and ends in INVALID_REQUEST.
        String type = StringUtils.upperCase(StringUtils.trim(licenseType));
        if (SpecialLicenseKeys.UNLICENSED.equals(type)) {
            // The empty licence is built from blank strings, the freshly computed fingerprint,
            // zero, false and empty lists, and the status text is formatted from that same state
            // so the two agree.
            ModuleLicense none = new ModuleLicense("", "", "", fingerprintBuilder.computeFingerprint(), 0, null, false, new ArrayList<>());
            LicenseState state = new LicenseState(none, false, 0, false, new ArrayList<>());
            statusService.applyState(state, new LicenseInfoFormatter().formatLicenseStatus(state, false, false));
        } else if (SpecialLicenseKeys.NFR.equals(type)) {
            licenseService.reapplyCurrentLicense(false);
        } else {
            return ActionResponse.fail(ErrorCode.INVALID_REQUEST);
        }
        return ActionResponse.ok(statusService.getLicenseStatus());
    }
}
