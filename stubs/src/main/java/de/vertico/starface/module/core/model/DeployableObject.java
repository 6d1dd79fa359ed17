/* Stand-in for the PBX host's deployable object: what modules and instances share. */
package de.vertico.starface.module.core.model;

public abstract class DeployableObject implements Cloneable {
    private String id;
    private String name;
    private String description;
    private String descriptionURL;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionURL() {
        return descriptionURL;
    }

    public void setDescriptionURL(String descriptionURL) {
        this.descriptionURL = descriptionURL;
    }

    /** A shallow copy, to edit without touching the registered object. */
    public DeployableObject copy() {
        try {
            return (DeployableObject) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
