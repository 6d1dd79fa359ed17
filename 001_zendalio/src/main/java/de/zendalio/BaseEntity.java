package de.zendalio;

/**
 * Base of the module's entities that are stored and sent as JSON.
 */
public abstract class BaseEntity implements ModuleTag {
}
