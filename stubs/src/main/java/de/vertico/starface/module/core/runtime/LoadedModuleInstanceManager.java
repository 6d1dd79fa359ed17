/* Stand-in for the PBX host's manager of running (enabled) module instances. */
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.ModuleInstanceRO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoadedModuleInstanceManager {

    /** Setting for the root of the instances' data directories; default {@code <java.io.tmpdir>/host-instances}. */
    public static final String DATA_DIR_PROPERTY = "host.instance.dir";

    private final ModuleRegistry registry;

    public LoadedModuleInstanceManager(ModuleRegistry registry) {
        this.registry = registry;
    }

    public Collection<LoadedModuleInstance> getAllInstances() {
        List<LoadedModuleInstance> result = new ArrayList<>();
        for (ModuleInstanceRO instance : registry.getInstalledInstances()) {
            if (!instance.getDisabled()) {
                result.add(load(instance));
            }
        }
        return result;
    }

    /** The running instance of that id, or null when it is unknown or disabled. */
    public LoadedModuleInstance getLoadedModuleInstanceForId(String instanceId) {
        ModuleInstance instance = registry.getInstance(instanceId);
        return instance == null || instance.getDisabled() ? null : load(instance);
    }

    private LoadedModuleInstance load(ModuleInstance instance) {
        File root = new File(System.getProperty(DATA_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "host-instances").getAbsolutePath()));
        return new LoadedModuleInstance(instance, new File(root, instance.getId()));
    }
}
