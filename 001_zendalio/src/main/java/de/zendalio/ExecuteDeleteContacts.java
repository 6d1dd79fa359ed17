/*
 * Public-field request tagged @FpEvent("ExecuteDeleteContacts") holding only the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteContacts")
@SerializedData
public class ExecuteDeleteContacts {
    public ExecutionTrigger trigger;
    public String timerName;
}
