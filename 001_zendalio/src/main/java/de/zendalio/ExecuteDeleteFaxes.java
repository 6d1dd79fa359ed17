/*
 * Public-field request tagged @FpEvent("ExecuteDeleteFaxes") holding only the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteFaxes")
@SerializedData
public class ExecuteDeleteFaxes {
    public ExecutionTrigger trigger;
    public String timerName;
}
