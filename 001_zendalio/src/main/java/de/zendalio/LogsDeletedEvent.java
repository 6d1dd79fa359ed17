/*
 * Payload reporting deleted logs, with a free-form scope string, the trigger and timerName.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Event wenn Logs gelöscht wurden.
 */
@FpEvent("LogsDeletedEvent")
@ApiModel
public class LogsDeletedEvent {
    public String scope;
    public ExecutionTrigger trigger;
    public String timerName;
}
