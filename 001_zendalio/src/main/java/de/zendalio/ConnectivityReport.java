package de.zendalio;

/**
 * Result of a connectivity probe.
 */
@ApiModel
public class ConnectivityReport {

    public boolean dnsResolved;
    public boolean reachable;
    /**
     * Unset primitive fields read as false and 0.
     */
    public int httpStatus;
    public long latencyMs;
    public String error;
}
