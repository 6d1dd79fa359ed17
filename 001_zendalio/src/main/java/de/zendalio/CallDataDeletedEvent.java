/*
 * Public-field record tagged @FpEvent with two int counts, a message, and the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("CallDataDeletedEvent")
@SerializedData
public class CallDataDeletedEvent {
    public int deletedSummary;
    public int deletedData;
    public String message;
    public ExecutionTrigger trigger;
    public String timerName;
}
