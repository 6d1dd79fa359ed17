/*
 * Public-field record tagged @FpEvent that holds a scope string plus the trigger and timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("BackupsDeletedEvent")
@SerializedData
public class BackupsDeletedEvent {
    public String scope;
    public ExecutionTrigger trigger;
    public String timerName;
}
