/* Stand-in for the PBX host's UCI exception type. */
package de.starface.integration.uci.java.v30.exceptions;

public class UciException extends Exception {
    public UciException(String message) {
        super(message);
    }
}
