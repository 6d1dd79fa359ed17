/*
 * Payload reporting that system messages were deleted, carrying only the trigger and timerName.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Event wenn Systemnachrichten gelöscht wurden.
 */
@FpEvent("SystemMessagesDeletedEvent")
@ApiModel
public class SystemMessagesDeletedEvent {
    public ExecutionTrigger trigger;
    public String timerName;
}
