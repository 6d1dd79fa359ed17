/*
 * Unchecked exception for module errors; the four constructors pass message and cause through to
 * RuntimeException.
 */
package de.zendalio;

public class ModuleRuntimeException extends  RuntimeException {

    public ModuleRuntimeException() {
    }

    public ModuleRuntimeException(String message) {
	super(message);
    }

    public ModuleRuntimeException(Throwable th) {
	super(th);
    }

    public ModuleRuntimeException(String message, Throwable cause) {
	super(message, cause);
    }

}
