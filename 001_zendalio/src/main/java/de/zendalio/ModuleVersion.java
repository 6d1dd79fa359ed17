/*
 * Holds the module's version string as a constant in a class that cannot be instantiated.
 */
package de.zendalio;

public final class ModuleVersion {
    public static final String VERSION = "11.0.19";

    private ModuleVersion() { }
}
