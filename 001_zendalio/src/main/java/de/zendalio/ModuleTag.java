package de.zendalio;

/**
 * Marks the module's own data types.
 */
public interface ModuleTag {
}
