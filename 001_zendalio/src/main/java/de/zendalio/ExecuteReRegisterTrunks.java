/*
 * Public-field request tagged @FpEvent("ExecuteReRegisterTrunks") holding only the trigger and
 * timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteReRegisterTrunks")
@SerializedData
public class ExecuteReRegisterTrunks {
    public ExecutionTrigger trigger;
    public String timerName;
}
