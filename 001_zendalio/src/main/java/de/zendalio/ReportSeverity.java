/*
 * Severity levels for report events, passed on by their constant names.
 */
package de.zendalio;

public enum ReportSeverity {
    FATAL,
    CRITICAL,
    WARNING,
    INFO,
    HINT
}
