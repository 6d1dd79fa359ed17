/*
 * Downloads and installs new releases of a module while carrying its settings across.
 * runAutoUpdate picks the newest compatible free release from the resolver's cached catalog, and
 * installModuleVersion picks a requested one. Both report steps to a progress tracker and hand off
 * to downloadAndInstall. That method fetches the package into the module's files directory, checks
 * its MD5 and calls importModuleFile. importModuleFile backs up settings, disables enabled
 * instances, imports the package via the module registry, restores settings and re-enables those
 * instances.
 */
package de.zendalio;

import de.vertico.starface.module.core.ModuleRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import javax.management.MBeanException;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleUpdater {

    /**
     * Field-injected on the Spring path; the environment constructor sets it directly.
     */
    @Autowired
    private ConfigBackupService backupService;

    private final LegacyConfigStore settings;
    private final ModuleDirectories pathConfig;
    private final ModuleLogger logger;
    private final ModuleDescriptor systemInfo;
    private final ModuleRegistry moduleRegistry;
    private final ModuleInstanceService moduleStore;
    private final ProgressListRegistry progressRegistry;
    private final ModuleVersionResolver versionResolver;

    @Autowired
    public ModuleUpdater(LegacyConfigStore settings, ModuleDirectories pathConfig, ModuleLogger logger, ModuleDescriptor systemInfo, ModuleRegistry moduleRegistry, ModuleInstanceService moduleStore, ProgressListRegistry progressRegistry, ModuleVersionResolver versionResolver) {
        this.settings = settings;
        this.pathConfig = pathConfig;
        this.logger = logger;
        this.systemInfo = systemInfo;
        this.moduleRegistry = moduleRegistry;
        this.moduleStore = moduleStore;
        this.progressRegistry = progressRegistry;
        this.versionResolver = versionResolver;
    }

    public ModuleUpdater(ModuleEnvironment ctx) {
        this.backupService = new ConfigBackupService(ctx);
        this.settings = new LegacyConfigStore(ctx);
        this.pathConfig = new ModuleDirectories(ctx);
        this.logger = ctx.getLogger();
        this.systemInfo = new ModuleDescriptor(ctx);
        this.moduleRegistry = ctx.getBean(ModuleRegistry.class);
        this.moduleStore = new ModuleInstanceService(ctx);
        this.progressRegistry = new ProgressListRegistry(ctx);
        this.versionResolver = new ModuleVersionResolver(ctx);
    }


    /**
     * Relies on the resolver's cached catalog having been filled by refreshCachedCatalog; without
     * it the run reports success and installs nothing.
     */
    public void runAutoUpdate() {
        ProgressTracker progress = this.progressRegistry.createProgressForType(TaskType.AUTO_UPDATE, "Auto-Update");
        ProgressNode step = progress.createElement("Downloading update information").start();
        ModuleCatalogEntry update = this.findUpdateCandidate();
        step.succeed();
        if (update == null) {
            this.logger.debug("Cancel auto update: No update version is not available");
            progress.addSuccess("No update version is not available");
            progress.notifyManager();
            return;
        }
        // An entry flagged forceUpdate is installed even when auto-update is switched off in the
        // settings.
        if (!this.settings.isAutoUpdate() && !update.forceUpdate) {
            this.logger.debug("Auto update is disabled");
            progress.addSuccess("Auto-Update is disabled");
            progress.notifyManager();
            return;
        }
        progress.addSuccess("Installation...");
        progress.notifyManager();
        // Auto-update always targets this module's own id.
        this.downloadAndInstall(update, this.systemInfo.getModuleId(), progress);
    }

    /**
     * Looks for an exact version number in the caller's list and uses the first match. A missing
     * version is reported as a failure and nothing is downloaded.
     */
    public void installModuleVersion(int moduleVersion, List<ModuleCatalogEntry> availableVersions, String moduleId) {
        ProgressTracker progress = this.progressRegistry.createProgressForType(TaskType.MODULE_INSTALLATION, "Module Installation");
        ProgressNode step = progress.createElement("Search for new version").start();
        Optional<ModuleCatalogEntry> optional = availableVersions.stream().filter(v -> v.moduleVersion == moduleVersion).findFirst();
        step.succeed();
        if (optional.isPresent()) {
            ModuleCatalogEntry update = optional.get();
            progress.addSuccess("Found " + update.moduleVersion);
            progress.addSuccess("Installation...");
            progress.notifyManager();
            this.downloadAndInstall(update, moduleId, progress);
        } else {
            progress.addFailure("Module version " + moduleVersion + " is not available");
            this.logger.error("Module version " + moduleVersion + " is not available");
            progress.notifyManager();
        }
    }

    /**
     * Returns null in three cases: no cached catalog, no entry equal to
     * newestCompatibleFreeVersion, or an installed version at least as new. With version 12
     * installed, a candidate 12 gives null and a candidate 13 gives the entry.
     */
    private ModuleCatalogEntry findUpdateCandidate() {
        VersionSearchResult catalog = this.versionResolver.getCachedCatalog();
        if (catalog == null) {
            this.logger.debug("Cancel auto update: No module updates found");
            return null;
        }
        Optional<ModuleCatalogEntry> optional = catalog.allModuleVersions.stream().filter(v -> v.moduleVersion == catalog.newestCompatibleFreeVersion).findFirst();
        if (optional.isEmpty()) {
            this.logger.debug("Cancel auto update: No compatible and free module update found.");
            return null;
        }
        this.logger.debug("Found compatible and free update (" + optional.get().moduleVersion + ")");
        if (this.systemInfo.getModuleVersion() >= optional.get().moduleVersion) {
            this.logger.debug("Cancel auto update: Installed module version is equal to or newer than the new module version.");
            return null;
        }
        return optional.get();
    }

    private void downloadAndInstall(ModuleCatalogEntry update, String moduleId, ProgressTracker progress) {
        String url = update.downloadUrl;
        // The file is named after the version, e.g. update_13.sfm. A new download of the same
        // version overwrites it.
        File tmpFile = new File(this.pathConfig.getFilesDir(), "update_" + update.moduleVersion + ".sfm");
        this.logger.debug("Download update from " + url + "\nto " + tmpFile.getAbsolutePath());
        if (!this.downloadFile(url, tmpFile.getAbsolutePath())) {
            this.logger.debug("Cancel auto update: Download failed");
            progress.addFailure("Download failed");
            progress.notifyManager();
            return;
        }
        // On a checksum mismatch the downloaded file is deleted before returning.
        if (!this.verifyChecksum(tmpFile, update.md5)) {
            this.logger.debug("Cancel auto update: Checksum failed");
            progress.addFailure("Checksum failed");
            progress.notifyManager();
            tmpFile.delete();
            return;
        }
        // An MBeanException from the import is only logged, and the temp file is deleted
        // afterwards either way.
        try {
            this.importModuleFile(tmpFile, moduleId, true);
        } catch (MBeanException e) {
            this.logger.errorException(e);
        }
        tmpFile.delete();
    }

    /**
     * Returns false only for a missing file or a directory, and true once the import has run.
     * Registry failures come out as MBeanException. With backupAndRestore the module's settings
     * are exported first and written back after the import, so the new package starts with the old
     * values.
     */
    public boolean importModuleFile(File file, String moduleId, boolean backupAndRestore) throws MBeanException {
        if (!file.exists() || file.isDirectory()) {
            this.logger.error("Update file is missing or directory");
            return false;
        }

        this.logger.trace("Import file " + file.getName());


        String backupData = "";
        if (backupAndRestore) {
            this.logger.trace("Export backup...");
            backupData = this.backupService.exportData(moduleId);
        }

        // The ids enabled right now are remembered, so exactly these are re-enabled and already
        // disabled instances stay off.
        List<String> enabledInstances = moduleStore.getEnabledInstanceIds(moduleId);
        this.moduleStore.disableInstances(enabledInstances);

        try {
            // A fixed 500 ms pause between disabling and importing; an interruption only cuts it
            // short.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        try {
            this.logger.trace("Import module...");
            moduleRegistry.importModule(file.getAbsolutePath(), true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            this.logger.trace("Module imported");

            // The restore sits inside the try. If the import throws, no restore happens, but the
            // finally block still re-enables the instances.
            if (backupAndRestore) {
                this.logger.trace("Import backup...");
                this.backupService.restoreBackup(backupData, moduleId);
            }
        } finally {
            this.moduleStore.enableInstances(enabledInstances);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }


        return true;
    }

    /**
     * Creates missing parent directories, then copies the URL stream into the file. Success means
     * more than zero bytes were transferred, so an empty response counts as failure. IO errors are
     * logged and give false.
     */
    private boolean downloadFile(String url, String targetPath) {
        if (url == null || targetPath == null) {
            return false;
        }

        new File(targetPath).getParentFile().mkdirs();

        try (FileOutputStream out = new FileOutputStream(targetPath);
             ReadableByteChannel readableByteChannel = Channels.newChannel(new URL(url).openStream())) {
            return out.getChannel().transferFrom(readableByteChannel, 0L, Long.MAX_VALUE) > 0L;
        } catch (IOException e) {
            this.logger.errorException(e);
            return false;
        }
    }

    /**
     * Compares the file's MD5 hex digest with the expected value, ignoring case. A null file, a
     * null checksum or a read error counts as invalid, so catalog entries without md5 are never
     * installed.
     */
    private boolean verifyChecksum(File file, String checksum) {
        if (file != null && checksum != null) {
            try {
                try (InputStream inputStream = Files.newInputStream(file.toPath())) {
                    String fileChecksum = DigestUtils.md5Hex(inputStream);
                    boolean valid = checksum.equalsIgnoreCase(fileChecksum);
                    this.logger.debug("Check file integrity:\n" + "    expected checksum: " + checksum + "\n" + "    actual checksum: " + fileChecksum + "\n" + "    file is valid: " + valid);
                    return valid;
                }
            } catch (IOException e) {
                this.logger.errorException(e);
                return false;
            }
        } else {
            return false;
        }
    }
}
