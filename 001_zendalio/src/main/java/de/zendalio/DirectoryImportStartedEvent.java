/*
 * Payload announcing the start of a directory synchronization, naming the source and its type, the
 * start time, the trigger and timerName.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/** Wird beim Start einer Verzeichnis-Synchronisation ausgelöst. */
@FpEvent("DirectoryImportStartedEvent")
@ApiModel
public class DirectoryImportStartedEvent {
    public String sourceId;
    public String sourceName;
    public String sourceType;
    public long startedAt;
    public ExecutionTrigger trigger;
    public String timerName;
}
