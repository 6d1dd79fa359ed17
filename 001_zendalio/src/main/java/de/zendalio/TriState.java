/*
 * Three-valued flag whose toBoolean maps UNDEFINED to a null Boolean, so callers must check before
 * unboxing.
 */
package de.zendalio;

public enum TriState {
    TRUE,
    FALSE,
    UNDEFINED;

    public Boolean toBoolean() {
        switch (this) {
            case TRUE: return true;
            case FALSE: return false;
            default: return null;
        }
    }
}
