package de.zendalio;

/**
 * Every registry object has at least an ID and a Name! This class main use is to simplify functions that apply to all entities.
 */

@SerializedData
public abstract class NamedEntity implements ModuleTag {

    /**
     * These defaults are empty, so EntityStore treats such an entity as having no id and generates
     * one.
     */
    public String id = "";
    public String name = "";

}
