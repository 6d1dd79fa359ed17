/*
 * Public-field request tagged @FpEvent("ExecuteDeleteChats") holding only the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteChats")
@SerializedData
public class ExecuteDeleteChats {
    public ExecutionTrigger trigger;
    public String timerName;
}
