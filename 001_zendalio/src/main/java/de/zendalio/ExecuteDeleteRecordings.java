/*
 * Public-field request tagged @FpEvent("ExecuteDeleteRecordings") holding only the trigger and
 * timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteRecordings")
@SerializedData
public class ExecuteDeleteRecordings {
    public ExecutionTrigger trigger;
    public String timerName;
}
