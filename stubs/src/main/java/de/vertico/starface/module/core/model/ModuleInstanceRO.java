/* Stand-in for the PBX host's read-only view of a module instance. */
package de.vertico.starface.module.core.model;

public class ModuleInstanceRO extends ModuleInstance {

    public ModuleInstanceRO(ModuleInstance source) {
        super(source);
    }
}
