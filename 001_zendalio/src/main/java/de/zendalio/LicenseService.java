package de.zendalio;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks module licence keys against this system (LicenseFactory2, and on request the revocation check) and
 * applies the result to the licence state. Without a valid key, a module that is free on NFR servers is licensed
 * by the server's NFR licence.
 */
@Component
public class LicenseService {

    /**
     * @param isValid   the licence is in force
     * @param isApplied it became the applied licence
     */
    public record ApplyResult(boolean isValid, boolean isApplied) {
    }

    private final ModuleLogger logger;
    private final LegacyConfigStore settings;
    private final LicenseSource licenseSource;
    private final LicenseStatusService statusService;
    private final LicenseFactory2 licenseFactory;
    private final LicenseRevocationChecker revocationChecker;
    private final LicenseInfo hostLicense;
    private final LicenseInfoFormatter formatter = new LicenseInfoFormatter();

    @Autowired
    public LicenseService(ModuleEnvironment moduleEnvironment, LicenseSource licenseSource,
                          LicenseStatusService statusService) {
        this.logger = moduleEnvironment.getLogger();
        this.settings = moduleEnvironment.getBridge();
        this.licenseSource = licenseSource;
        this.statusService = statusService;
        this.licenseFactory = new LicenseFactory2(moduleEnvironment, licenseSource);
        this.revocationChecker = new LicenseRevocationChecker(moduleEnvironment);
        this.hostLicense = new LicenseInfo(moduleEnvironment);
    }

    /**
     * Applies the licence only when it is in force.
     */
    public ApplyResult applyLicenseIfValid(String licenseKey, boolean checkRevocation) {
        LicenseState state = check(licenseKey, checkRevocation);
        if (state.isValid()) {
            apply(state);
        }
        return new ApplyResult(state.isValid(), state.isValid());
    }

    /**
     * Applies the licence whatever the check gives.
     */
    public ApplyResult applyLicense(String licenseKey, boolean checkRevocation) {
        LicenseState state = check(licenseKey, checkRevocation);
        apply(state);
        return new ApplyResult(state.isValid(), true);
    }

    /**
     * Checks the stored licence key again (expiry, users, revocation may have changed).
     */
    public ApplyResult reapplyCurrentLicense(boolean checkRevocation) {
        return applyLicense(settings.getLicenseKey(), checkRevocation);
    }

    private LicenseState check(String licenseKey, boolean checkRevocation) {
        List<ModuleLicense> licenses = licenseFactory.createLicenses(licenseKey);
        ModuleLicense plan = licenses.stream().filter(ModuleLicense::isValidKey).findFirst().orElse(licenses.get(0));
        boolean nfr = !plan.isValidKey() && licenseSource.isFreeNfrLicense() && statusService.hasNfrLicense();
        boolean revoked = checkRevocation && (plan.isValidKey() || nfr) && revocationChecker.isRevoked();
        List<String> features = nfr ? statusService.getFeatures() : plan.getFeatures();
        return new LicenseState(plan, revoked, hostLicense.getAccountCount(), nfr, features);
    }

    private void apply(LicenseState state) {
        String details = formatter.formatLicenseStatus(state, state.isNfr(), false);
        statusService.applyState(state, details);
        if (state.isValid()) {
            logger.debug("Module license applied:\n" + details);
        } else {
            logger.info("Module is not licensed:\n" + details);
        }
    }
}
