/*
 * Module and instance management commands: install, list and delete modules; create, duplicate,
 * rename, enable, upsert and delete instances; plus the version catalog, a restart of the primary
 * instance and an upload of this module. Most work goes to ModuleManager, while
 * ModuleInstanceService serves installed module infos and the restart, ModuleVersionResolver the
 * catalog and ModuleUploader the upload. Each request class is a plain field holder whose fields
 * are passed one by one into the manager call, with no validation here.
 */
package de.zendalio;

import jakarta.annotation.Nullable;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleInstanceController {

    private final ModuleInstanceService moduleService;
    private final ModuleVersionResolver bestVersionService;
    private final ModuleManager moduleManager;
    private final ModuleUploader ownModuleService;

    @Autowired
    public ModuleInstanceController(ModuleInstanceService moduleService,
                                    ModuleVersionResolver bestVersionService,
                                    ModuleManager moduleManager,
                                    ModuleUploader ownModuleService) {
        this.moduleService = moduleService;
        this.bestVersionService = bestVersionService;
        this.moduleManager = moduleManager;
        this.ownModuleService = ownModuleService;
    }

    @CoreCommand(command = "CREATE_INSTANCE", async = false)
    public ModuleInstanceInfo createInstance(CreateInstanceRequest request) {
        // activate is a primitive, so a request that never sets it passes false.
        return moduleManager.createInstance(request.moduleId, request.name, request.activate);
    }

    @ApiModel
    public static class CreateInstanceRequest {
        public String moduleId;
        public String name;
        public boolean activate;
    }

    @CoreCommand(command = "DELETE_INSTANCE", async = false)
    public void deleteInstance(String instanceId) {
        moduleManager.removeInstance(instanceId);
    }

    @CoreCommand(command = "DELETE_MODULE", async = false)
    public void deleteModule(String moduleId) {
        moduleManager.removeModule(moduleId);
    }

    @CoreCommand(command = "DUPLICATE_INSTANCE", async = false)
    public void duplicateInstance(DuplicateInstanceRequest request) {
        moduleManager.duplicateInstance(request.instanceId, request.name);
    }

    @ApiModel
    public static class DuplicateInstanceRequest {
        public String instanceId;
        public String name;
    }

    @CoreCommand(command = "GET_BEST_MODULE_VERSIONS", async = false)
    public VersionSearchResult getBestModuleVersions() {
        // Only the cached catalog is read; a null cache yields ApiException here, and this method
        // never triggers a refresh itself.
        VersionSearchResult cachedCatalog = bestVersionService.getCachedCatalog();
        if (cachedCatalog == null) {
            throw new ApiException();
        }
        return cachedCatalog;
    }

    @CoreCommand(command = "GET_INSTALLED_MODULES", async = false)
    public List<ModuleInfo> getInstalledModules() {
        return moduleService.getCustomModuleInfos();
    }

    @CoreCommand(command = "GET_INSTANCES", async = false)
    public List<ModuleInstanceInfo> getInstances(@Nullable String moduleId) {
        return moduleManager.listInstances(moduleId);
    }

    @CoreCommand(command = "INSTALL_MODULE", async = false)
    public ModuleInfo installModule(InstallModuleRequest request) {
        // If the request never sets version it stays 0, the Java default for int.
        return moduleManager.installModule(request.moduleId, request.version);
    }

    @ApiModel
    public static class InstallModuleRequest {
        public String moduleId;
        public int version;
    }

    @CoreCommand(command = "REFRESH_BEST_MODULE_VERSIONS", async = false)
    public void refreshBestModuleVersions() {
        // Passes true to refreshCachedCatalog; nothing is returned, so clients read the catalog
        // afterwards via GET_BEST_MODULE_VERSIONS.
        bestVersionService.refreshCachedCatalog(true);
    }

    @CoreCommand(command = "RELOAD_MODULE_INSTANCE", async = false)
    public void reloadModuleInstance() {
        moduleService.restartPrimaryInstance();
    }

    @CoreCommand(command = "RENAME_INSTANCE", async = false)
    public void renameInstance(RenameInstanceRequest request) {
        moduleManager.updateInstanceName(request.instanceId, request.name);
    }

    @ApiModel
    public static class RenameInstanceRequest {
        public String instanceId;
        public String name;
    }

    @CoreCommand(command = "SET_INSTANCE_STATE", async = false)
    public void setInstanceState(SetInstanceStateRequest request) {
        // The enable flag goes straight to setInstanceActive.
        moduleManager.setInstanceActive(request.instanceId, request.enable);
    }

    @ApiModel
    public static class SetInstanceStateRequest {
        public String instanceId;
        public boolean enable;
    }

    @CoreCommand(command = "UPSERT_MODULE_INSTANCE", async = false)
    public ModuleInstanceInfo upsertModuleInstance(UpsertModuleInstanceRequest request) {
        // Unlike CREATE_INSTANCE this takes no activate flag; it delegates to ensureInstance and
        // returns that call's info.
        return moduleManager.ensureInstance(request.moduleId, request.name);
    }

    @ApiModel
    public static class UpsertModuleInstanceRequest {
        public String moduleId;
        public String name;
    }

    /**
     * The only command in this class that names PersonAdminPermissionChecker as its checker; the
     * sign string goes to uploadModule unchanged.
     */
    @CoreCommand(command = "UPDATE_OWN_MODULE", async = false, checker = PersonAdminPermissionChecker.class)
    public ModuleUpdateResult updateOwnModule(String sign) {
        return ownModuleService.uploadModule(sign);
    }
}
