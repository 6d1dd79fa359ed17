package de.zendalio;

/**
 * Scopes für das Lock-Management.
 */
public enum LockScope {
    /**
     * Globales Lock für allgemeine Operationen
     */
    GLOBAL,

    /**
     * Lock für Wartungsaktionen eines bestimmten Moduls.
     */
    MODULE_UPDATE,

    /**
     * Lock für eine Lizenzprüfung.
     */
    LICENSE_CHECK
}
