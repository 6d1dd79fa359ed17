/* Stand-in for the PBX host's module instance: a configured, enabled or disabled copy of a module. */
package de.vertico.starface.module.core.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ModuleInstance extends DeployableObject {
    private String moduleId;
    private String moduleName;
    private String vendor;
    private boolean disabled = true;
    private Map<String, Variable> inputVars = new LinkedHashMap<>();

    /** A copy of the given instance's values (its variables in a map of its own). */
    public ModuleInstance(ModuleInstance source) {
        setId(source.getId());
        setName(source.getName());
        setDescription(source.getDescription());
        setDescriptionURL(source.getDescriptionURL());
        this.moduleId = source.moduleId;
        this.moduleName = source.moduleName;
        this.vendor = source.vendor;
        this.disabled = source.disabled;
        this.inputVars = new LinkedHashMap<>(source.inputVars);
    }

    public ModuleInstance(String id, String name, Module module) {
        setId(id);
        setName(name);
        this.moduleId = module.getId();
        this.moduleName = module.getName();
        this.vendor = module.getVendor();
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getVendor() {
        return vendor;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Variable getInputVar(String name) {
        return inputVars.get(name);
    }

    public void setInputVar(Variable variable) {
        inputVars.put(variable.getName(), variable);
    }

    /** A duplicate of this instance under a new id (its variables in a map of its own). */
    @Override
    public DeployableObject copy() {
        ModuleInstance copy = new ModuleInstance(this);
        copy.setId(UUID.randomUUID().toString());
        return copy;
    }
}
