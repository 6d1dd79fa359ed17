/*
 * Public-field request tagged @FpEvent that carries a vendor string plus the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteFirmware")
@SerializedData
public class ExecuteDeleteFirmware {
    public String vendor;
    public ExecutionTrigger trigger;
    public String timerName;
}
