package de.zendalio;

/**
 * Marks a stored configuration object of the module (e.g. {@link SqlDatabase}).
 */
public interface Entity {
}
