/* Stand-in for the PBX host's UCI exception type. */
package de.starface.integration.uci.java.v30.exceptions;

public class UciIllegalAccessException extends UciException {
    public UciIllegalAccessException(String message) {
        super(message);
    }
}
