/*
 * Holds a module's id, name, vendor, description, version and creation data as public fields for
 * API responses, copied from a Module. The longer constructor also records how many instances the
 * module has and how many are enabled, while the short one leaves both counts at zero.
 */
package de.zendalio;

import de.vertico.starface.module.core.model.Module;

@ApiModel
public class ModuleInfo {

    public String id;

    public String name;

    public long version;

    public String vendor;

    public String description;

    /**
     * Filled from Module.getCreatedWith.
     */
    public String sfVersionCompat;

    public int instancesTotal;

    public int activeInstances;

    public ModuleInfo(Module module) {
        this.id = module.getId();
        this.name = module.getName();
        this.vendor = module.getVendor();
        this.description = module.getDescription();
        this.version = module.getVersion();
        this.sfVersionCompat = module.getCreatedWith();
    }

    public ModuleInfo(Module module, int instancesTotal, int activeInstances) {
        this.id = module.getId();
        this.name = module.getName();
        this.vendor = module.getVendor();
        this.description = module.getDescription();
        this.version = module.getVersion();
        this.sfVersionCompat = module.getCreatedWith();
        this.instancesTotal = instancesTotal;
        this.activeInstances = activeInstances;
    }

}
