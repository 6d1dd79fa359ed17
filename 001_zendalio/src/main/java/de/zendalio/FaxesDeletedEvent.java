/*
 * Public-field record tagged @FpEvent("FaxesDeletedEvent") holding only the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("FaxesDeletedEvent")
@SerializedData
public class FaxesDeletedEvent {
    public ExecutionTrigger trigger;
    public String timerName;
}
