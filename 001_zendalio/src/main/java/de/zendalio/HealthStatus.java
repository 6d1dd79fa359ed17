package de.zendalio;

/**
 * Health of a monitored connection, e.g. an SSH tunnel.
 */
public enum HealthStatus {
    up,
    warning,
    error
}
