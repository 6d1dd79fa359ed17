/* Stand-in for the PBX host's running module instance and its data directory. */
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.model.ModuleInstance;

import java.io.File;

public class LoadedModuleInstance {
    private final ModuleInstance object;
    private final File dir;

    public LoadedModuleInstance(ModuleInstance object, File dir) {
        this.object = object;
        this.dir = dir;
    }

    public ModuleInstance getObject() {
        return object;
    }

    public File getDir() {
        return dir;
    }
}
