/*
 * Public-field request tagged @FpEvent("ExecuteHangupAllCalls") holding only the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteHangupAllCalls")
@SerializedData
public class ExecuteHangupAllCalls {
    public ExecutionTrigger trigger;
    public String timerName;
}
