/*
 * Payload reporting that recordings were deleted, carrying only the trigger and timerName.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Event wenn Aufnahmen gelöscht wurden.
 */
@FpEvent("RecordingsDeletedEvent")
@ApiModel
public class RecordingsDeletedEvent {
    public ExecutionTrigger trigger;
    public String timerName;
}
