package de.zendalio;

/**
 * Unchecked exception that keeps the original exception as its cause.
 */
public class ModuleException3 extends RuntimeException {

    public ModuleException3(final String message, final Throwable cause) {
        super(message, cause);
    }
}
