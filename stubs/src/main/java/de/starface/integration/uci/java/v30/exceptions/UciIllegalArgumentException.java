/* Stand-in for the PBX host's UCI exception type. */
package de.starface.integration.uci.java.v30.exceptions;

public class UciIllegalArgumentException extends UciException {
    public UciIllegalArgumentException(String message) {
        super(message);
    }
}
