/*
 * Public-field request tagged @FpEvent("ExecuteDeleteSystemMessages") that holds only the trigger
 * and timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteSystemMessages")
@SerializedData
public class ExecuteDeleteSystemMessages {
    public ExecutionTrigger trigger;
    public String timerName;
}
