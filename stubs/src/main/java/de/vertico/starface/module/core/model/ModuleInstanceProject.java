/* Stand-in for the PBX host's editable module instance (a working copy handed back to the registry). */
package de.vertico.starface.module.core.model;

public class ModuleInstanceProject {
    private final ModuleInstance object;

    public ModuleInstanceProject(ModuleInstance object) {
        this.object = object;
    }

    public ModuleInstance getObject() {
        return object;
    }
}
