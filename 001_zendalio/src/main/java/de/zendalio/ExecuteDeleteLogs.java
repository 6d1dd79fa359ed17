/*
 * Public-field request tagged @FpEvent that carries a scope string plus the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteLogs")
@SerializedData
public class ExecuteDeleteLogs {
    public String scope;
    public ExecutionTrigger trigger;
    public String timerName;
}
