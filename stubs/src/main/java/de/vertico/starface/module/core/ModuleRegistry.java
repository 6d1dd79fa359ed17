/* Stand-in for the PBX host's module registry: installed modules and their instances, kept in memory. */
package de.vertico.starface.module.core;

import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleException;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.ModuleInstanceProject;
import de.vertico.starface.module.core.model.ModuleInstanceRO;
import de.vertico.starface.module.core.model.ModuleProject;
import de.vertico.starface.module.core.runtime.ModuleEventDispatcher;
import de.vertico.starface.module.core.runtime.io.ModuleImporterExporter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ModuleRegistry {

    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final Map<String, ModuleInstance> instances = new LinkedHashMap<>();
    private final ModuleEventDispatcher dispatcher;

    public ModuleRegistry(ModuleEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Host side: installs (or replaces) a module. */
    public synchronized void addModule(Module module) {
        modules.put(module.getId(), module);
    }

    /** Host side: installs (or replaces) an instance. */
    public synchronized void addInstance(ModuleInstance instance) {
        instances.put(instance.getId(), instance);
    }

    public synchronized Module getModule(String moduleId) {
        return modules.get(moduleId);
    }

    /** A working copy of the module, or null when it is not installed. */
    public synchronized ModuleProject getModule4Edit(String moduleId) {
        Module module = modules.get(moduleId);
        return module == null ? null : new ModuleProject((Module) module.copy());
    }

    public synchronized List<Module> getModules() {
        return new ArrayList<>(modules.values());
    }

    public synchronized ModuleInstance getInstance(String instanceId) {
        return instances.get(instanceId);
    }

    /** A working copy of the instance, or null when there is none. */
    public synchronized ModuleInstanceProject getInstance4Edit(String instanceId) {
        ModuleInstance instance = instances.get(instanceId);
        return instance == null ? null : new ModuleInstanceProject(new ModuleInstance(instance));
    }

    public synchronized List<ModuleInstance> getInstances4Module(String moduleId) {
        List<ModuleInstance> result = new ArrayList<>();
        for (ModuleInstance instance : instances.values()) {
            if (instance.getModuleId().equals(moduleId)) {
                result.add(instance);
            }
        }
        return result;
    }

    public synchronized List<ModuleInstanceRO> getInstalledInstances() {
        List<ModuleInstanceRO> result = new ArrayList<>();
        for (ModuleInstance instance : instances.values()) {
            result.add(new ModuleInstanceRO(instance));
        }
        return result;
    }

    /** A new, disabled instance of the module; it is stored when it is activated or updated. */
    public synchronized ModuleInstanceProject createModuleInstance(String moduleId) throws ModuleException {
        Module module = modules.get(moduleId);
        if (module == null) {
            throw new ModuleException("No module with id " + moduleId);
        }
        return new ModuleInstanceProject(new ModuleInstance(UUID.randomUUID().toString(), module.getName(), module));
    }

    /** Stores the working copy, enabled or disabled. */
    public void activateModuleInstance(ModuleInstanceProject project, boolean active) throws ModuleException {
        ModuleInstance instance = project.getObject();
        instance.setDisabled(!active);
        store(instance);
    }

    public void updateModuleInstance(ModuleInstanceProject project) throws ModuleException {
        store(project.getObject());
    }

    private void store(ModuleInstance instance) throws ModuleException {
        synchronized (this) {
            if (!modules.containsKey(instance.getModuleId())) {
                throw new ModuleException("No module with id " + instance.getModuleId());
            }
            instances.put(instance.getId(), instance);
        }
        dispatcher.fire(l -> l.moduleInstanceUpdated(instance));
    }

    public void updateModule(ModuleProject project) throws ModuleException, IOException {
        Module module = project.getObject();
        synchronized (this) {
            if (!modules.containsKey(module.getId())) {
                throw new ModuleException("No module with id " + module.getId());
            }
            modules.put(module.getId(), module);
        }
        dispatcher.fire(l -> l.moduleUpdated(module));
    }

    /** Removes the module and its instances. */
    public void removeModule(Module module) throws ModuleException {
        List<ModuleInstance> removed;
        synchronized (this) {
            if (modules.remove(module.getId()) == null) {
                throw new ModuleException("No module with id " + module.getId());
            }
            removed = getInstances4Module(module.getId());
            removed.forEach(i -> instances.remove(i.getId()));
        }
        removed.forEach(i -> dispatcher.fire(l -> l.moduleInstanceRemoved(i)));
        dispatcher.fire(l -> l.moduleRemoved(module));
    }

    public void removeModuleInstance(ModuleInstance instance) throws ModuleException {
        synchronized (this) {
            if (instances.remove(instance.getId()) == null) {
                throw new ModuleException("No instance with id " + instance.getId());
            }
        }
        dispatcher.fire(l -> l.moduleInstanceRemoved(instance));
    }

    /** Installs the module packet at the path; an installed module of that id is replaced only with overwrite. */
    public void importModule(String path, boolean overwrite) {
        Module module;
        try {
            module = ModuleImporterExporter.preloadModule(new File(path)).getObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean existed;
        synchronized (this) {
            existed = modules.containsKey(module.getId());
            if (existed && !overwrite) {
                return;
            }
            modules.put(module.getId(), module);
        }
        if (existed) {
            dispatcher.fire(l -> l.moduleUpdated(module));
        }
    }

    /** The host re-reads its registry from disk; in memory there is nothing to re-read. */
    public void reload() {
    }

    /** True when the instance's module is installed. */
    public synchronized boolean validateObject(ModuleInstance instance) {
        return instance != null && modules.containsKey(instance.getModuleId());
    }
}
