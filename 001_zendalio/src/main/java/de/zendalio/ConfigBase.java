/*
 * Public fields shared by config entities: timestamps, id, name, description, owner, source.
 */
package de.zendalio;

public abstract class ConfigBase extends BaseEntity {
    public Long createdTime;
    public Long modifiedTime;
    public String id;
    public String name;
    public String description;
    public String owner;
    public String source;
}
