package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Event wenn die Trunks neu registriert wurden.
 */
@FpEvent("TrunksReRegisteredEvent")
@ApiModel
public class TrunksReRegisteredEvent {
    /**
     * No trunk details are carried, only trigger and timerName.
     */
    public ExecutionTrigger trigger;
    public String timerName;
}
