package de.zendalio;

import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the installable packet of a loaded module and offers it for download.
 */
@Component
public class ModuleDeployer {

    private final ModuleDescriptor descriptor;
    private final ModuleDirectories directories;
    private final LoadedModuleManager loadedModuleManager;
    private final ModuleLogger logger;

    @Autowired
    public ModuleDeployer(ModuleDescriptor descriptor, ModuleDirectories directories,
                          LoadedModuleManager loadedModuleManager, ModuleLogger logger) {
        this.descriptor = descriptor;
        this.directories = directories;
        this.loadedModuleManager = loadedModuleManager;
        this.logger = logger;
    }

    @ApiModel
    public static class DeployRequest {
        /** The module to package; blank for this module. */
        public String moduleId;
        /** Id of the key the packet is signed with, if the host supports it. */
        public String keyId;
    }

    @ApiModel
    public static class DeployResult {
        public boolean success;
        public String fileName;
        public String downloadUrl;
        public String error;
    }

    /** Exports the module's packet into the module's temp dir; the link stays valid for an hour. */
    public DeployResult buildPackage(DeployRequest request) {
        DeployResult result = new DeployResult();
        String moduleId = StringUtils.defaultIfBlank(request == null ? null : request.moduleId, descriptor.getModuleId());
        LoadedModule module = loadedModuleManager.getModuleForId(moduleId);
        if (module == null) {
            result.error = "Unknown module " + moduleId;
            return result;
        }
        try {
            File dir = directories.getTempDir();
            dir.mkdirs();
            File packet = new File(dir, moduleId + ".sfm");
            ModuleExporterBridge.exportPacket(module, packet, request == null ? null : request.keyId);
            String key = DownloadKeys.generateKey(packet, Duration.ofHours(1), true, true, null);
            result.success = true;
            result.fileName = packet.getName();
            result.downloadUrl = "/download/" + packet.getName() + "?key=" + key;
        } catch (IOException | RuntimeException e) {
            logger.errorException(e);
            result.error = ApiException.messageOf(e);
        }
        return result;
    }
}
