/*
 * Daily task, scheduled with an initial delay of 0, that refreshes the module directory endpoint,
 * ensures a valid license is applied and then updates the service plan. Online licenses are tried
 * in turn until one validates. If none does, or loading fails, the current license is reapplied
 * instead.
 */
package de.zendalio;

import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.vertico.starface.module.core.ModuleRegistry;

import java.util.concurrent.TimeUnit;

public class LicenseCheckTask extends BaseTimerTask {
    public static final String TASK_NAME = "check-license";
    public static final long INITIAL_DELAY_MS = 0;
    public static final long PERIOD_MS = TimeUnit.DAYS.toMillis(1);
    private final JwtVerifierComponent jwtVerifier;
    private final LicenseService licenseManager;
    private final ModuleRegistry moduleRegistry;
    private final OnlineLicenseLoader licenseKeyStore;

    public LicenseCheckTask(
            ModuleEnvironment context,
            JwtVerifierComponent jwtVerifier,
            LicenseService licenseManager,
            ModuleRegistry moduleRegistry,
            OnlineLicenseLoader licenseKeyStore
    ) {
        super(context, false, PERIOD_MS, TASK_NAME, ScheduleMode.FIXED_RATE, true);
        this.setInitialDelay(INITIAL_DELAY_MS);
        this.jwtVerifier = jwtVerifier;
        this.licenseManager = licenseManager;
        this.moduleRegistry = moduleRegistry;
        this.licenseKeyStore = licenseKeyStore;
    }

    @Override
    protected void runCommand() {
        this.logger.debug("Timer task: " + TASK_NAME);

        try {
            ModuleDirectoryEndpoint.getInstance(this.logger, jwtVerifier, moduleRegistry).updateEndpoint();
        } catch (Throwable e) {
            this.logger.logStackTrace(e);
        }

        if (!hasValidLicenseKey()) {
            // Reached only when no online key was valid or the keys could not be loaded.
            licenseManager.reapplyCurrentLicense(true);
        }

        // Runs on every pass, whatever the license outcome.
        licenseKeyStore.updateServicePlan();
    }

    private boolean hasValidLicenseKey() {
        try {
            // anyMatch stops at the first key that validates, so later keys are not applied; an
            // empty list gives false.
            return licenseKeyStore.loadOnlineLicenses().stream()
                    .anyMatch(licenseKey -> licenseManager.applyLicenseIfValid(licenseKey, true).isValid());
        } catch (Exception e) {
            this.logger.errorException(e);
            return false;
        }
    }
}
