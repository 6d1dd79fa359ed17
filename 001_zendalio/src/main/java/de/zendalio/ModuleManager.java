/*
 * Implements the instance and module operations behind the API: create, duplicate, rename, remove,
 * activate, install and ensure-exists. Each operation checks its input, gets free names from
 * InstanceNameResolver, and hands the registry work to ModuleInstanceService or to the registry
 * directly. Failures are logged and then thrown as ApiException. Renaming and duplicating switch
 * an enabled instance off and back on around the change. ensureInstance chains installation,
 * instance creation and activation so the caller receives one usable instance.
 */
package de.zendalio;

import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleException;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.ModuleInstanceProject;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleManager {

    private final ModuleLogger logger;

    private final LoadedModuleManager loadedModuleManager;

    private final ModuleRegistry registry;

    private final ModuleInstanceService instanceService;

    private final InstanceNameResolver nameResolver;

    private final VersionSelector versionSelector;

    private final ModuleVersionResolver versionLoader;

    private final ModuleUpdater moduleInstaller;

    @Autowired
    public ModuleManager(ModuleLogger logger, LoadedModuleManager loadedModuleManager, ModuleRegistry registry,
                         ModuleInstanceService instanceService, InstanceNameResolver nameResolver,
                         VersionSelector versionSelector, ModuleVersionResolver versionLoader,
                         ModuleUpdater moduleInstaller) {
        this.logger = logger;
        this.loadedModuleManager = loadedModuleManager;
        this.registry = registry;
        this.instanceService = instanceService;
        this.nameResolver = nameResolver;
        this.versionSelector = versionSelector;
        this.versionLoader = versionLoader;
        this.moduleInstaller = moduleInstaller;
    }

    /**
     * Used outside Spring: each helper service is built fresh from the same ModuleEnvironment
     * instead of being injected.
     */
    public ModuleManager(ModuleEnvironment env) {
        this.logger = env.getLogger();
        this.loadedModuleManager = env.getBean(LoadedModuleManager.class);
        this.registry = env.getBean(ModuleRegistry.class);
        this.instanceService = new ModuleInstanceService(env);
        this.nameResolver = new InstanceNameResolver(env);
        this.versionSelector = new VersionSelector(env);
        this.versionLoader = new ModuleVersionResolver(env);
        this.moduleInstaller = new ModuleUpdater(env);
    }

    public ModuleInstanceInfo createInstance(String moduleId, String instanceName, boolean activate) {
        // A blank name falls back to the module's name. The fallback argument is evaluated before
        // defaultIfBlank runs, so an unknown module id throws ApiException even when instanceName
        // is given.
        instanceName = StringUtils.defaultIfBlank(instanceName,
                Optional.ofNullable(registry.getModule(moduleId)).map(Module::getName).orElseThrow(ApiException::new));
        // If "Foo" is taken but "Foo-1" is free, the instance is created as "Foo-1". A null result
        // means all 100 candidate names are taken.
        String availableName = nameResolver.resolveAvailableName(instanceName);
        if (StringUtils.isBlank(availableName)) {
            logger.trace("No available instance name for " + instanceName);
            throw new ApiException();
        }
        String instanceId = instanceService.createInstance(moduleId, availableName, activate);
        if (instanceId == null) {
            logger.trace("Can not create instance");
            throw new ApiException();
        }
        // The response is built from the instance as reread from the registry.
        return new ModuleInstanceInfo(registry.getInstance(instanceId), loadedModuleManager);
    }

    public void removeInstance(String instanceId) {
        // An unknown id is rejected before removal is tried. A ModuleException from the registry
        // is logged and rethrown as ApiException.
        ModuleInstance moduleInstance = registry.getInstance(instanceId);
        if (moduleInstance == null) {
            logger.trace("No instance with id " + instanceId);
            throw new ApiException();
        }
        try {
            registry.removeModuleInstance(moduleInstance);
        } catch (ModuleException e) {
            logger.errorException(e);
            throw new ApiException();
        }
    }

    public void removeModule(String moduleId) {
        // Follows the same pattern as removeInstance, applied to a whole module.
        Module module = registry.getModule(moduleId);
        if (module == null) {
            logger.trace("No module with id " + moduleId);
            throw new ApiException();
        }
        try {
            registry.removeModule(module);
        } catch (ModuleException e) {
            logger.errorException(e);
            throw new ApiException();
        }
    }

    public void duplicateInstance(String instanceId, String name) {
        if (StringUtils.isBlank(name)) {
            logger.trace("Name is blank");
            throw new ApiException();
        }
        ModuleInstanceProject project = registry.getInstance4Edit(instanceId);
        if (project == null) {
            logger.trace("Found no instance with id " + instanceId);
            throw new ApiException();
        }
        // An enabled source is disabled while it is copied and re-enabled in the finally block, so
        // it ends up enabled even when copying fails. A disabled source is left as it is.
        var enabled = !project.getObject().getDisabled();
        if (enabled) {
            instanceService.disableInstances(Collections.singletonList(instanceId));
        }
        try {
            ModuleInstance copy = (ModuleInstance) project.getObject().copy();
            copy.setName(name);
            // The copy is registered with activate set to false, so it starts disabled. Unlike
            // createInstance, the name does not go through InstanceNameResolver, so it can equal
            // an existing instance's name.
            registry.activateModuleInstance(new ModuleInstanceProject(copy), false);
        } catch (ModuleException e) {
            logger.errorException(e);
            throw new ApiException();
        } finally {
            if (enabled) {
                instanceService.enableInstances(Collections.singletonList(instanceId));
            }
        }
    }

    public List<ModuleInstanceInfo> listInstances(String moduleId) {
        // A blank moduleId lists the instances of every module; otherwise only instances whose
        // module id matches are listed.
        return instanceService.getInstalledInstances().stream().filter(instance -> StringUtils.isBlank(moduleId) || instance.getModuleId().equals(moduleId))
                .map(instance -> new ModuleInstanceInfo(instance, loadedModuleManager)).collect(Collectors.toList());
    }

    public ModuleInfo installModule(String moduleId, int version) {
        // Rejects a blank id, or a version of zero or less, before ModuleVersionResolver is asked
        // for anything.
        if (StringUtils.isBlank(moduleId) || version <= 0) {
            logger.trace("moduleId is blank or version <= 0");
            throw new ApiException();
        }
        // Installs the requested version from the version list that ModuleVersionResolver reports
        // for the module. The returned instance counts are read after installation.
        moduleInstaller.installModuleVersion(version, versionLoader.getModuleInfo(moduleId).versions, moduleId);
        return new ModuleInfo(registry.getModule(moduleId), instanceService.getInstanceIds(moduleId).size(), instanceService.getEnabledInstanceIds(moduleId).size());
    }

    public void updateInstanceName(String instanceId, String name) {
        if (StringUtils.isBlank(name)) {
            logger.trace("Name is blank");
            throw new ApiException();
        }
        ModuleInstanceProject project = registry.getInstance4Edit(instanceId);
        if (project == null) {
            logger.trace("Found no instance with id " + instanceId);
            throw new ApiException();
        }
        // As in duplicateInstance, an enabled instance is disabled for the rename and re-enabled
        // in finally, whether or not the update succeeds.
        var enabled = !project.getObject().getDisabled();
        if (enabled) {
            instanceService.disableInstances(Collections.singletonList(instanceId));
        }
        project.getObject().setName(name);
        try {
            registry.updateModuleInstance(project);
        } catch (ModuleException e) {
            logger.errorException(e);
            throw new ApiException();
        } finally {
            if (enabled) {
                instanceService.enableInstances(Collections.singletonList(instanceId));
            }
        }
    }

    public void setInstanceActive(String instanceId, boolean active) {
        // Only an unknown id raises ApiException. A failed switch is just logged inside
        // ModuleInstanceService, so this method can return normally with the state unchanged.
        var instance = registry.getInstance(instanceId);
        if (instance == null) {
            logger.trace("Given instance ID does not exist.");
            throw new ApiException();
        }
        if (active) {
            instanceService.enableInstances(Collections.singletonList(instanceId));
        } else {
            instanceService.disableInstances(Collections.singletonList(instanceId));
        }
    }

    public ModuleInstanceInfo ensureInstance(String moduleId, String instanceName) {
        if (moduleId == null || moduleId.isEmpty()) {
            throw new ApiException();
        }
        Optional<ModuleInfo> installedModule = Optional.ofNullable(instanceService.getModuleInfo(moduleId));
        // When no registered module has this id, it is installed first. The version used is the
        // newest compatible REL-channel version, chosen by VersionSelector from the recent version
        // info.
        if (installedModule.isEmpty()) {
            var info = versionLoader.getRecentModuleInfo(moduleId);
            var bestVersions = versionSelector.selectBestVersions(0L, info.versions, ReleaseChannel.REL);
            logger.debug("Install module" +
                    "\n> Module ID: " + moduleId +
                    "\n> Module version: " + bestVersions.newestCompatibleVersion);
            moduleInstaller.installModuleVersion(bestVersions.newestCompatibleVersion, bestVersions.allModuleVersions, moduleId);
        }
        // An enabled instance is created only when the module has no installed instance at all. If
        // creation fails, the instance list below stays empty and the method ends in ApiException.
        if (instanceService.getInstancesForModule(moduleId).isEmpty()) {
            instanceName = StringUtils.defaultIfBlank(instanceName, registry.getModule(moduleId).getName());
            String availableName = nameResolver.resolveAvailableName(instanceName);
            if (StringUtils.isBlank(availableName)) {
                logger.error("Found no available instance name for " + instanceName);
                throw new ApiException();
            }
            logger.debug("Create module instance" +
                    "\n> Module ID: " + moduleId +
                    "\n> Instance name: " + availableName);
            instanceService.createInstance(moduleId, availableName, true);
        }
        var instances = instanceService.getInstancesForModule(moduleId);
        // Returns the first enabled instance, in the order in which the registry lists installed
        // instances.
        Optional<ModuleInstanceInfo> instanceInfo = instances.stream().filter(instance -> !instance.getDisabled())
                .map(instance -> new ModuleInstanceInfo(instance, loadedModuleManager)).findFirst();
        if (instanceInfo.isPresent()) {
            return instanceInfo.get();
        }
        // Reached only when every instance is disabled, or when none exists because creation
        // failed; the second case ends in ApiException.
        instanceInfo = instances.stream().map(instance -> new ModuleInstanceInfo(instance, loadedModuleManager)).findFirst();
        if (instanceInfo.isEmpty()) {
            logger.error("Can not load or create a module instance.");
            throw new ApiException();
        }
        ModuleInstanceInfo moduleInstance = instanceInfo.get();
        logger.debug("Activate module instance " + moduleInstance.id);
        // The returned info was built before enabling was requested, so its isActive field is
        // still false.
        instanceService.enableInstances(Collections.singletonList(moduleInstance.id));
        return moduleInstance;
    }
}
