/*
 * Public-field record tagged @FpEvent that holds a type string together with the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("DevicesProvisionedEvent")
@SerializedData
public class DevicesProvisionedEvent {
    public String type;
    public ExecutionTrigger trigger;
    public String timerName;
}
