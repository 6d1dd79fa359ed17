/*
 * Payload describing the outcome of one directory synchronization: the source, a success flag and
 * error text, per-record counters, the start time, the duration, and the trigger with timerName.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/** Wird nach Abschluss einer Verzeichnis-Synchronisation ausgelöst. */
@FpEvent("DirectoryImportFinishedEvent")
@ApiModel
public class DirectoryImportFinishedEvent {
    public String sourceId;
    public String sourceName;
    public String sourceType;
    public boolean success;
    public long read;
    public long upserted;
    public long merged;
    public long deleted;
    public long skipped;
    public long filtered;
    public String error;
    public long startedAt;
    public long durationMs;
    public ExecutionTrigger trigger;
    public String timerName;
}
