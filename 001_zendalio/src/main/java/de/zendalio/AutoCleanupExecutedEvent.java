/*
 * Public-field record tagged @FpEvent("AutoCleanupExecutedEvent"), holding only the trigger and
 * timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("AutoCleanupExecutedEvent")
@SerializedData
public class AutoCleanupExecutedEvent {
    public ExecutionTrigger trigger;
    public String timerName;
}
