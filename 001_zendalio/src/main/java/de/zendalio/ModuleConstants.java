package de.zendalio;

public final class ModuleConstants {
    private ModuleConstants() {
    }

    // UUID of this module.
    public static final String moduleUuid = "3c50fcaa-a294-4440-98cc-82ba3bfb3f10";
}
