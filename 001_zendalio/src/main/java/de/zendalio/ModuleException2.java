package de.zendalio;

/**
 * Unchecked. PersistentStorage.setIfChanged throws it while a backup or archive is running.
 */
public class ModuleException2 extends RuntimeException {
    public ModuleException2() {
        super();
    }

    public ModuleException2(String message) {
        super(message);
    }
}
