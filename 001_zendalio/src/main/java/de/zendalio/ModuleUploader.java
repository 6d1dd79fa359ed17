/*
 * Handles a self-update upload. It writes the uploaded data through ModuleFileService into a
 * temporary .sfm file and preloads that file to read the module id. A file for any module other
 * than the running one is rejected; otherwise the file is installed through ModuleUpdater. Every
 * outcome comes back as a ModuleUpdateResult rather than an exception. Once the temporary file
 * exists, it is removed in a finally block.
 */
package de.zendalio;

import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.io.ModuleImporterExporter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleUploader {

    private static final String MODULE_EXTENSION = ".sfm";

    private final ModuleLogger logger;

    private final ModuleFileService fileWriter;

    private final ModuleDescriptor moduleIdentity;

    private final ModuleUpdater installer;

    @Autowired
    public ModuleUploader(ModuleLogger logger, ModuleFileService fileWriter, ModuleDescriptor moduleIdentity,
                          ModuleUpdater installer) {
        this.logger = logger;
        this.fileWriter = fileWriter;
        this.moduleIdentity = moduleIdentity;
        this.installer = installer;
    }

    public ModuleUpdateResult uploadModule(String base64Data) {
        if (StringUtils.isBlank(base64Data)) {
            logger.trace("base64Data is blank");
            return ModuleUpdateResult.failure(ModuleUpdateResult.ERROR_INVALID_FILE);
        }
        Path tempFile;
        try {
            // If the temporary file cannot be created, the method returns INVALID_FILE before the
            // try with finally, since there is no file to delete.
            tempFile = fileWriter.createTempFileWithSuffix(base64Data, MODULE_EXTENSION);
        } catch (IOException e) {
            logger.errorException(e);
            return ModuleUpdateResult.failure(ModuleUpdateResult.ERROR_INVALID_FILE);
        }
        try {
            Module uploaded = preloadModule(tempFile.toFile());
            // A file that preloads to nothing, or to a module without an id, is reported as
            // INVALID_FILE.
            if (uploaded == null || StringUtils.isBlank(uploaded.getId())) {
                logger.error("Uploaded file is not a valid module");
                return ModuleUpdateResult.failure(ModuleUpdateResult.ERROR_INVALID_FILE);
            }
            String uploadedId = uploaded.getId();
            String ownId = moduleIdentity.getModuleId();
            // Only an upload whose id equals the running module's id is installed; any other
            // module gives MODULE_MISMATCH.
            if (!uploadedId.equals(ownId)) {
                logger.info("Rejected self-update: uploaded module " + uploadedId
                        + " does not match current module " + ownId);
                return ModuleUpdateResult.failure(ModuleUpdateResult.ERROR_MODULE_MISMATCH);
            }
            // The same temporary file is installed; it still exists here because deletion runs
            // only in the finally block.
            boolean installed = installer.importModuleFile(tempFile.toFile(), ownId, true);
            if (!installed) {
                logger.error("Self-update failed for module " + ownId);
                return ModuleUpdateResult.failure(ModuleUpdateResult.ERROR_INSTALL_FAILED);
            }
            logger.info("Self-update succeeded for module " + ownId
                    + " (version " + uploaded.getVersion() + ")");
            return ModuleUpdateResult.success(uploaded.getVersion(), uploaded.getName());
        } catch (Exception e) {
            logger.errorException(e);
            return ModuleUpdateResult.failure(ModuleUpdateResult.ERROR_INSTALL_FAILED);
        } finally {
            deleteQuietly(tempFile);
        }
    }

    private Module preloadModule(File file) throws Exception {
        LoadedModule loaded = ModuleImporterExporter.preloadModule(file);
        return loaded != null ? (Module) loaded.getObject() : null;
    }

    private void deleteQuietly(Path path) {
        // Errors while deleting are only logged, so the cleanup in the finally block never
        // replaces the result being returned.
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (Exception e) {
            logger.errorException(e);
        }
    }
}
