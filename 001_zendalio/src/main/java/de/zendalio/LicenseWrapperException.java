/*
 * Unchecked exception that only carries another throwable as its cause.
 */
package de.zendalio;

public class LicenseWrapperException extends RuntimeException {
    public LicenseWrapperException(Throwable t) {
        super(t);
    }
}
