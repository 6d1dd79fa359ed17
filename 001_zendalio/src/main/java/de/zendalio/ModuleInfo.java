package de.zendalio;

import de.vertico.starface.module.core.model.Module;

@ApiModel
public class ModuleInfo {

    public String id;

    public String name;

    public long version;

    public String vendor;

    public String description;

    public String sfVersionCompat;

    public int instancesTotal;

    public int activeInstances;

    public ModuleInfo(Module rm) {
        this.id = rm.getId();
        this.name = rm.getName();
        this.vendor = rm.getVendor();
        this.description = rm.getDescription();
        this.version = rm.getVersion();
        this.sfVersionCompat = rm.getCreatedWith();
    }

    public ModuleInfo(Module rm, int instancesTotal, int activeInstances) {
        this.id = rm.getId();
        this.name = rm.getName();
        this.vendor = rm.getVendor();
        this.description = rm.getDescription();
        this.version = rm.getVersion();
        this.sfVersionCompat = rm.getCreatedWith();
        this.instancesTotal = instancesTotal;
        this.activeInstances = activeInstances;
    }

}
