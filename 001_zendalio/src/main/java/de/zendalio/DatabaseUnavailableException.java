package de.zendalio;

/**
 * Signalisiert, dass dem Modul aktuell keine Datenbank zur Verfügung steht.
 */
public class DatabaseUnavailableException extends RuntimeException {

    /**
     * Unchecked. DatabaseHealthProbe passes the SQLException as cause.
     */
    public DatabaseUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
