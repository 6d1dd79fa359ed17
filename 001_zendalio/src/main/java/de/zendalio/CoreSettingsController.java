/*
 * Reads and partially updates the core settings held in LegacyConfigStore, using CoreSettings as
 * the transfer object in both directions. An update writes only the fields the caller set and then
 * answers with a fresh read, so the response shows the stored values.
 */
package de.zendalio;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CoreSettingsController {

    private final LegacyConfigStore coreConfig;

    @Autowired
    public CoreSettingsController(LegacyConfigStore coreConfig) {
        this.coreConfig = coreConfig;
    }

    @CoreCommand(command = "GET_CORE_SETTINGS", async = false)
    public CoreSettings getCoreSettings() {
        CoreSettings coreSettings = new CoreSettings();
        coreSettings.autoUpdate = coreConfig.isAutoUpdate();
        coreSettings.compression = coreConfig.isCompression();
        coreSettings.expertMode = coreConfig.isExpertMode();
        coreSettings.disableTempBackup = coreConfig.isDisableTempBackup();
        coreSettings.versionRing = coreConfig.getVersionRing();
        return coreSettings;
    }

    @CoreCommand(command = "UPDATE_CORE_SETTINGS", async = false)
    public CoreSettings updateCoreSettings(CoreSettings coreSettings) {
        // Each field is null when the caller left it out; e.g. a request carrying only
        // expertMode=false changes that one setting and leaves the other four as stored.
        if (coreSettings.autoUpdate != null) {
            coreConfig.setAutoUpdate(coreSettings.autoUpdate);
        }
        if (coreSettings.compression != null) {
            coreConfig.setCompression(coreSettings.compression);
        }
        if (coreSettings.expertMode != null) {
            coreConfig.setExpertMode(coreSettings.expertMode);
        }
        if (coreSettings.disableTempBackup != null) {
            coreConfig.setDisableTempBackup(coreSettings.disableTempBackup);
        }
        if (coreSettings.versionRing != null) {
            coreConfig.setVersionRing(coreSettings.versionRing);
        }
        // Reading back through getCoreSettings makes the reply reflect what the store holds after
        // the setters ran.
        return getCoreSettings();
    }

    @ApiModel
    public static class CoreSettings {
        public Boolean autoUpdate;
        public Boolean expertMode;
        public Boolean compression;
        public Boolean disableTempBackup;
        public ReleaseChannel versionRing;
    }
}
