/* Stand-in for the PBX host's loaded-module manager: modules of the registry with persister and scope. */
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.runtime.persistence.MemoryPersister;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadedModuleManager {

    private final ModuleRegistry registry;
    private final Map<String, LoadedModule> loaded = new HashMap<>();

    /** Per module id, the module's scope variables; read by reflection. */
    private final Map<String, Map<Object, Object>> moduleScopes = new HashMap<>();

    public LoadedModuleManager(ModuleRegistry registry) {
        this.registry = registry;
    }

    /** The loaded module of that id (its persister kept across module updates), or null when not installed. */
    public synchronized LoadedModule getModuleForId(String moduleId) {
        Module module = registry.getModule(moduleId);
        if (module == null) {
            loaded.remove(moduleId);
            return null;
        }
        LoadedModule current = loaded.get(moduleId);
        if (current == null || current.getObject() != module) {
            current = new LoadedModule(module, current == null ? new MemoryPersister() : current.getPersister());
            loaded.put(moduleId, current);
        }
        return current;
    }

    public Collection<LoadedModule> getModules() {
        List<LoadedModule> result = new ArrayList<>();
        for (Module module : registry.getModules()) {
            result.add(getModuleForId(module.getId()));
        }
        return result;
    }
}
