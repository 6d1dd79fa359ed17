/*
 * Flattens a module instance and its loaded module into public API fields. A blank module name or
 * vendor on the instance is filled in from the module definition, and the GUI_SECRET input
 * variable is read when the instance defines one.
 */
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

    public ModuleInstanceInfo(ModuleInstance instance, LoadedModuleManager loadedModuleManager) {
        this.id = instance.getId();
        this.name = instance.getName();
        this.moduleId = instance.getModuleId();
        // The instance's module has to be loaded, because the result of getModuleForId is
        // dereferenced directly.
        Module module = (Module) loadedModuleManager.getModuleForId(moduleId).getObject();
        this.moduleVersion = module.getVersion();
        this.moduleName = instance.getModuleName();
        if (moduleName == null || moduleName.isEmpty()) {
            moduleName = module.getName();
        }
        // isActive is the inverse of the instance's disabled flag.
        this.isActive = !instance.getDisabled();
        this.vendor = instance.getVendor();
        if (vendor == null || vendor.isEmpty()) {
            vendor = module.getVendor();
        }
        Variable secretVar = instance.getInputVar("GUI_SECRET");
        if (secretVar != null) {
            // When no GUI_SECRET input variable exists, secret stays null.
            this.secret = secretVar.getValue();
        }
    }
}
