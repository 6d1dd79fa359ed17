/* Stand-in for the PBX host's report event: one entry of the admin report list. */
package de.starface.core.component.reporting;

public class ReportEvent {

    /** Report categories; the constant names are the module's ReportType names. */
    public enum ReportCategory {
        SECURITY, BACKUP, ERROR, RAID, MANUAL, UPDATE, SYSTEMSTATE, EMAIL, LICENSING
    }

    /** Report priorities; the constant names are the module's ReportSeverity names. */
    public enum ReportPriority {
        FATAL, CRITICAL, WARNING, INFO, HINT
    }

    private final String message;
    private final ReportCategory category;
    private final ReportPriority priority;

    public ReportEvent(String message, String details, ReportCategory category, ReportPriority priority) {
        this.message = message;
        this.category = category;
        this.priority = priority;
    }

    public String getMessage() {
        return message;
    }

    public ReportCategory getCategory() {
        return category;
    }

    public ReportPriority getPriority() {
        return priority;
    }
}
