/*
 * Writes a checked LicenseState into the module's persistent settings and reads those settings
 * back as a LicenseController.LicenseInfo for reporting. applyState stores a snapshot of the key,
 * expiry, user limit and counts, details, features and validity. getLicenseStatus returns that
 * snapshot, except for the NFR flag, which it asks SystemInfoProvider for on every call.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the applied licence state in the module's persistent settings and reports it.
 */
@Component
public class LicenseStatusService {
    private final LegacyConfigStore settings;
    private final SystemInfoProvider hostInfo;

    @Autowired
    public LicenseStatusService(ModuleEnvironment moduleEnvironment) {
        this.settings = moduleEnvironment.getBridge();
        this.hostInfo = new SystemInfoProvider(moduleEnvironment);
    }

    public boolean isLicenseValid() {
        return settings.isLicenseValid();
    }

    /**
     * Whether the server runs on an NFR licence.
     */
    public boolean hasNfrLicense() {
        return hostInfo.isNfrLicense();
    }

    /**
     * @return the licensed features, empty when none are stored
     */
    public List<String> getFeatures() {
        List<String> features = settings.getLicenseFeatures();
        // A null store result becomes a new empty list, so callers such as getLicenseStatus never
        // receive null.
        return features == null ? new ArrayList<>() : features;
    }

    public void setFeatures(List<String> features) {
        settings.setLicenseFeatures(features);
    }

    /**
     * Stores a checked licence as the applied one, with its rendered details.
     */
    public void applyState(LicenseState state, String details) {
        ModuleLicense plan = state.getPlan();
        settings.setLicenseKey(plan.getModuleLicenseKey());
        settings.setLicenseKeyValid(plan.isValidKey());
        settings.setLicenseExpiry(plan.getExpirationMillis());
        // Expiry is judged against today's date at apply time; the stored flag stays unchanged
        // until the next apply, even after the date passes.
        settings.setLicenseExpired(state.isExpired());
        settings.setLicenseUserLimit(plan.getMaxUsers());
        settings.setLicenseOverUserLimit(state.isOverUserLimit());
        settings.setLicenseUsedUsers(state.getUsedUsers());
        settings.setLicenseDetails(details);
        // An invalid licence stores no features, so getFeatures then returns an empty list.
        settings.setLicenseFeatures(state.isValid() ? state.getFeatures() : new ArrayList<>());
        // Validity comes from LicenseState.isValid, not from the key alone. For example, an NFR
        // state with an invalid key stores licenseKeyValid false but licenseValid true.
        settings.setLicenseValid(state.isValid());
    }

    public LicenseController.LicenseInfo getLicenseStatus() {
        LicenseController.LicenseInfo info = new LicenseController.LicenseInfo();
        info.licenseKey = settings.getLicenseKey();
        info.licenseValidKey = settings.isLicenseKeyValid();
        info.licenseExpiry = settings.getLicenseExpiry();
        info.licenseUserLimit = settings.getLicenseUserLimit();
        info.licenseDetails = settings.getLicenseDetails();
        info.licenseFeatures = getFeatures();
        // This is read live from the host rather than from settings, so it can differ from the NFR
        // state the stored licence was applied with.
        info.licenseIsNfr = hasNfrLicense();
        info.licenseIsValid = settings.isLicenseValid();
        info.licenseUsedUsers = settings.getLicenseUsedUsers();
        info.licenseIsOverUserLimit = settings.isLicenseOverUserLimit();
        info.licenseIsExpired = settings.isLicenseExpired();
        info.servicePlanInfos = settings.getServicePlanInfos();
        return info;
    }
}
