/* Stand-in for the PBX host's editable module (a working copy handed back to the registry). */
package de.vertico.starface.module.core.model;

public class ModuleProject {
    private final Module object;

    public ModuleProject(Module object) {
        this.object = object;
    }

    public Module getObject() {
        return object;
    }
}
