/*
 * Public-field request tagged @FpEvent that carries a type string together with the trigger and
 * timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteProvisionDevices")
@SerializedData
public class ExecuteProvisionDevices {
    public String type;
    public ExecutionTrigger trigger;
    public String timerName;
}
