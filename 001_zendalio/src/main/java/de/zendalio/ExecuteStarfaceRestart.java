/*
 * Public-field request tagged @FpEvent that carries a mode and an execution time as strings, plus
 * the trigger and timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteStarfaceRestart")
@SerializedData
public class ExecuteStarfaceRestart {
    public String mode;
    public String executeAt;
    public ExecutionTrigger trigger;
    public String timerName;
}
