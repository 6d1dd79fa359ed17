/*
 * Wraps the module registry and runtime managers to list, create, validate and switch module
 * instances, either for a given module id or for the module this code runs in. The module and
 * instance ids of the running code come from a ModuleDescriptor at construction and drive the
 * "own" and "primary" operations. ModuleStarter uses isPrimaryInstance to decide whether to
 * refresh module data. Registry failures are mostly logged and returned as false or null rather
 * than thrown.
 */
package de.zendalio;

import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleException;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.ModuleInstanceProject;
import de.vertico.starface.module.core.model.ModuleInstanceRO;
import de.vertico.starface.module.core.model.ModuleProject;
import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.LoadedModuleInstance;
import de.vertico.starface.module.core.runtime.LoadedModuleInstanceManager;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleInstanceService {
    private final ModuleLogger logger;
    private final LoadedModuleManager loadedModuleManager;
    private final LoadedModuleInstanceManager loadedInstanceManager;
    private final ModuleRegistry registry;
    /**
     * These two ids name the module and instance this code runs in. The "own", primary and
     * validateInstance operations act on them, while methods taking a moduleId parameter act on
     * any module.
     */
    private final String moduleId;
    private final String instanceId;

    @Autowired
    public ModuleInstanceService(ModuleLogger logger, LoadedModuleManager loadedModuleManager,
                                 LoadedModuleInstanceManager loadedInstanceManager, ModuleDescriptor moduleIdentity,
                                 ModuleRegistry registry, ModuleRuntime moduleRuntime) {
        this.logger = logger;
        this.loadedModuleManager = loadedModuleManager;
        this.loadedInstanceManager = loadedInstanceManager;
        this.registry = registry;
        this.moduleId = moduleIdentity.getModuleId();
        this.instanceId = moduleIdentity.getModuleInstanceId();
    }

    /**
     * Used outside Spring: takes the same collaborators from the ModuleEnvironment and builds its
     * own ModuleDescriptor to learn both ids.
     */
    public ModuleInstanceService(ModuleEnvironment env) {
        this.logger = env.getLogger();
        this.loadedModuleManager = env.getBean(LoadedModuleManager.class);
        this.loadedInstanceManager = env.getBean(LoadedModuleInstanceManager.class);
        this.registry = env.getBean(ModuleRegistry.class);
        var md = new ModuleDescriptor(env);
        this.moduleId = md.getModuleId();
        this.instanceId = md.getModuleInstanceId();
    }

    /**
     * Takes the own module's edit project from the registry and saves it back. A ModuleException
     * or IOException is logged and reported as false.
     */
    public boolean updateModule() {
        ModuleProject mp = registry.getModule4Edit(moduleId);
        try {
            registry.updateModule(mp);
            return true;
        } catch (ModuleException | IOException me) {
            logger.errorException(me);
            return false;
        }
    }

    /**
     * The name is used as given; both callers in ModuleManager pass one already checked by
     * InstanceNameResolver. Any Throwable is logged and turned into a null return, which
     * ModuleManager.createInstance converts into an ApiException.
     */
    public String createInstance(String moduleId, String name, boolean activate) {
        try {
            logger.trace("Create module instance " + moduleId + " | " + name);
            ModuleInstanceProject mip = registry.createModuleInstance(moduleId);
            // Get module from module registry
            Module module = registry.getModule(moduleId);
            // Set instance description from module description
            mip.getObject().setDescription(module.getDescription());
            mip.getObject().setDescriptionURL(module.getDescriptionURL());
            mip.getObject().setName(name);
            registry.activateModuleInstance(mip, activate);
            return mip.getObject().getId();
        } catch (Throwable e) {
            logger.errorException(e);
        }
        return null;
    }

    public void reload() {
        registry.reload();
    }

    public void validateInstance() {
        // Validates the own instance whatever its disabled flag, unlike validateAllInstances
        // below.
        registry.validateObject(registry.getInstance(instanceId));
    }

    public void validateAllInstances() {
        for (ModuleInstance instance : registry.getInstances4Module(moduleId)) {
            // Disabled instances are skipped, so only enabled instances of the own module are
            // validated.
            if (!instance.getDisabled()) {
                registry.validateObject(instance);
            }
        }
    }

    public Collection<LoadedModule> getLoadedModules() {
        return loadedModuleManager.getModules();
    }

    public Collection<LoadedModuleInstance> getLoadedInstances() {
        return loadedInstanceManager.getAllInstances();
    }

    public List<String> getModuleInstanceIds() {
        return getInstanceIds(this.moduleId);
    }

    public List<String> getInstanceIds(String moduleId) {
        // Disabled instances are included; getEnabledInstanceIds is the filtered variant.
        List<ModuleInstance> instances = registry.getInstances4Module(moduleId);
        List<String> instanceIds = new ArrayList<>();
        for (ModuleInstance instance : instances) {
            instanceIds.add(instance.getId());
        }
        return instanceIds;
    }

    public List<ModuleInstanceRO> getInstalledInstances() {
        return registry.getInstalledInstances();
    }

    public List<ModuleInstanceRO> getInstancesForModule(String moduleId) {
        return registry.getInstalledInstances().stream()
                .filter(o -> o.getModuleId().equals(moduleId)).collect(Collectors.toList());
    }

    public boolean isPrimaryInstance() {
        // The own instance counts as primary only when it is enabled and has the smallest id. When
        // no instance of the own module is enabled, getPrimaryInstanceId throws, and so does this
        // method.
        return getPrimaryInstanceId().equals(instanceId);
    }

    public String getPrimaryInstanceId() {
        // Collections.min compares the id strings lexicographically, so with ids "10" and "9" the
        // primary is "10". An empty list throws NoSuchElementException.
        return Collections.min(getEnabledModuleInstanceIds());
    }

    public List<String> getEnabledModuleInstanceIds() {
        return getEnabledInstanceIds(this.moduleId);
    }

    public List<String> getEnabledInstanceIds(String moduleId) {
        List<ModuleInstance> instances = registry.getInstances4Module(moduleId);
        List<String> instanceIds = new ArrayList<>();
        for (ModuleInstance instance : instances) {
            if (!instance.getDisabled()) {
                instanceIds.add(instance.getId());
            }
        }
        return instanceIds;
    }

    public void enableOwnModuleInstances() {
        setModuleInstancesActive(this.moduleId, true);
    }

    public void enableModuleInstances(String moduleId) {
        setModuleInstancesActive(moduleId, true);
    }

    public void enableInstances(List<String> instanceIds) {
        setInstancesActive(instanceIds, true);
    }

    public void disableOwnModuleInstances() {
        setModuleInstancesActive(this.moduleId, false);
    }

    public void disableModuleInstances(String moduleId) {
        setModuleInstancesActive(moduleId, false);
    }

    public void disableInstances(List<String> instanceIds) {
        setInstancesActive(instanceIds, false);
    }

    /**
     * Covers every instance of the module, enabled or not, as listed by getInstanceIds.
     */
    public void setModuleInstancesActive(String moduleId, boolean active) {
        setInstancesActive(getInstanceIds(moduleId), active);
    }

    public void setInstancesActive(List<String> instanceIds, boolean active) {
        // Each id is handled separately. A ModuleException is logged and the loop continues, so
        // some instances may switch while others fail, and the caller gets no result.
        for (String id : instanceIds) {
            ModuleInstanceProject mip = registry.getInstance4Edit(id);
            try {
                registry.activateModuleInstance(mip, active);
            } catch (ModuleException me) {
                logger.errorException(me);
            }
        }
    }

    public boolean activatePrimaryInstance() {
        return setPrimaryInstanceActive(true);
    }

    public boolean deactivatePrimaryInstance() {
        return setPrimaryInstanceActive(false);
    }

    /**
     * Switches the instance this code runs in, identified by instanceId, not the one picked by
     * getPrimaryInstanceId. A ModuleException is logged and reported as false.
     */
    public boolean setPrimaryInstanceActive(boolean active) {
        ModuleInstanceProject mip = registry.getInstance4Edit(instanceId);
        try {
            registry.activateModuleInstance(mip, active);
            return true;
        } catch (ModuleException me) {
            logger.errorException(me);
        }
        return false;
    }

    /**
     * Deactivates and then reactivates the own instance with a 500 ms pause between the two calls,
     * using the same edit project for both. An interrupt does not stop the restart. If
     * deactivation throws, reactivation is skipped and the method returns false.
     */
    public boolean restartPrimaryInstance() {
        ModuleInstanceProject mip = registry.getInstance4Edit(instanceId);
        try {
            registry.activateModuleInstance(mip, false);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // ignore
            }
            registry.activateModuleInstance(mip, true);
            return true;
        } catch (ModuleException me) {
            logger.errorException(me);
        }
        return false;
    }

    public List<ModuleInfo> getCustomModuleInfos() {
        // Keeps the modules whose id starts with neither "starface." nor "vertico.". For each kept
        // module it queries the registry twice, once for the total and once for the enabled
        // instance count.
        return registry.getModules().stream()
                .filter(o -> !o.getId().startsWith("starface.") && !o.getId().startsWith("vertico."))
                .map(o -> new ModuleInfo(o, getInstanceIds(o.getId()).size(), getEnabledInstanceIds(o.getId()).size()))
                .collect(Collectors.toList());
    }

    public ModuleInfo getModuleInfo(String moduleId) {
        // Returns null both for a blank id and for an id that no registered module has;
        // ensureInstance reads this null as "module not installed".
        if (StringUtils.isBlank(moduleId)) {
            return null;
        }
        return registry.getModules().stream().filter(o -> StringUtils.equals(moduleId, o.getId()))
                .map(o -> new ModuleInfo(o, getInstanceIds(o.getId()).size(), getEnabledInstanceIds(o.getId()).size()))
                .findFirst().orElse(null);
    }
}
