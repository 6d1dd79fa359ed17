/*
 * Public-field request tagged @FpEvent that carries a version and an execution time as strings,
 * plus the trigger and timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteStarfaceUpdate")
@SerializedData
public class ExecuteStarfaceUpdate {
    public String version;
    public String executeAt;
    public ExecutionTrigger trigger;
    public String timerName;
}
