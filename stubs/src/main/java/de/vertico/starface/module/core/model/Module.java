/* Stand-in for the PBX host's module: id, name, vendor and version of an installed module. */
package de.vertico.starface.module.core.model;

public class Module extends DeployableObject {
    private String vendor;
    private long version;
    private String createdWith;

    public Module() {
    }

    public Module(String id, String name, String vendor, long version) {
        setId(id);
        setName(name);
        this.vendor = vendor;
        this.version = version;
    }

    public String getVendor() {
        return vendor;
    }

    public long getVersion() {
        return version;
    }

    public String getCreatedWith() {
        return createdWith;
    }

    public void setCreatedWith(String createdWith) {
        this.createdWith = createdWith;
    }
}
