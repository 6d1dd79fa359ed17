/*
 * Report categories; reportWithDetails sends the chosen constant's name and defaults to MANUAL.
 */
package de.zendalio;

public enum ReportType {
    SECURITY,
    BACKUP,
    ERROR,
    RAID,
    MANUAL,
    UPDATE,
    SYSTEMSTATE,
    EMAIL,
    LICENSING
}
