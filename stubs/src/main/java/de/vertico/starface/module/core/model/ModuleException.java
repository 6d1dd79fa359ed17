/* Stand-in for the PBX host's ModuleException: a failed module registry operation. */
package de.vertico.starface.module.core.model;

public class ModuleException extends Exception {
    private static final long serialVersionUID = 1L;

    public ModuleException(String message) {
        super(message);
    }

    public ModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
