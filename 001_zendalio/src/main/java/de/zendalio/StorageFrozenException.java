/*
 * Unchecked exception that PersistentStorage.setIfChanged throws while an archive runs.
 */
package de.zendalio;

public class StorageFrozenException extends RuntimeException {
    public StorageFrozenException() {
        super();
    }

    public StorageFrozenException(String message) {
        super(message);
    }
}
