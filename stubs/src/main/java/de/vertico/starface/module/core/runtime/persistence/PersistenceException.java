/* Stand-in for the PBX host's persistence failure. */
package de.vertico.starface.module.core.runtime.persistence;

public class PersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }
}
