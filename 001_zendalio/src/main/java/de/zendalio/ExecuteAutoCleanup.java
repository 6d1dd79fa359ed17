/*
 * Public-field request tagged @FpEvent("ExecuteAutoCleanup") holding only the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteAutoCleanup")
@SerializedData
public class ExecuteAutoCleanup {
    public ExecutionTrigger trigger;
    public String timerName;
}
