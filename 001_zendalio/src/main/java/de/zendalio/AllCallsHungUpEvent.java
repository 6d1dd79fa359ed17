/*
 * Plain event data registered under its FpEvent name, carrying an execution trigger and a timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@SerializedData
@FpEvent("AllCallsHungUpEvent")
public class AllCallsHungUpEvent {
    public ExecutionTrigger trigger;
    public String timerName;
}
