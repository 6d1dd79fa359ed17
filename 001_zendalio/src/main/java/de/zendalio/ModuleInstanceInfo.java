package de.zendalio;

import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.Variable;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;

@ApiModel
public class ModuleInstanceInfo {

    public String id;

    public String name;

    public String moduleName;

    public String moduleId;

    public boolean isActive;

    public String secret;

    public String vendor;

    public long moduleVersion;

    public ModuleInstanceInfo(ModuleInstance mi, LoadedModuleManager loadedModuleManager) {
        this.id = mi.getId();
        this.name = mi.getName();
        this.moduleId = mi.getModuleId();
        Module m = (Module) loadedModuleManager.getModuleForId(moduleId).getObject();
        this.moduleVersion = m.getVersion();
        this.moduleName = mi.getModuleName();
        if (moduleName == null || moduleName.isEmpty()) {
            moduleName = m.getName();
        }
        this.isActive = !mi.getDisabled();
        this.vendor = mi.getVendor();
        if (vendor == null || vendor.isEmpty()) {
            vendor = m.getVendor();
        }
        Variable secretVar = mi.getInputVar("GUI_SECRET");
        if (secretVar != null) {
            this.secret = secretVar.getValue();
        }
    }
}
