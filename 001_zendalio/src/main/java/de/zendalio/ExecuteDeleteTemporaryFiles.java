/*
 * Public-field request tagged @FpEvent("ExecuteDeleteTemporaryFiles") that holds only the trigger
 * and timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteTemporaryFiles")
@SerializedData
public class ExecuteDeleteTemporaryFiles {
    public ExecutionTrigger trigger;
    public String timerName;
}
