/* Stand-in for the PBX host's module registry listener: told of module and instance changes. */
package de.vertico.starface.module.core;

import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;

public interface IModuleRegistryListener {

    void started();

    void prepareForShutdown();

    void moduleRemoved(Module module);

    void moduleInstanceRemoved(ModuleInstance moduleInstance);

    void moduleUpdated(Module module);

    void moduleInstanceUpdated(ModuleInstance moduleInstance);
}
