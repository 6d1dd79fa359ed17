/*
 * Public-field request tagged @FpEvent("ExecuteDeleteCallData") that carries a time range, four
 * selection flags, a filter string, a confirmation flag, and the trigger and timer name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ExecuteDeleteCallData")
@SerializedData
public class ExecuteDeleteCallData {
    public long startTime;
    public long endTime;
    /**
     * These four flags start as true, so a newly built request selects every category until a
     * field is set to false.
     */
    public boolean incoming = true;
    public boolean outgoing = true;
    public boolean missed = true;
    public boolean answered = true;
    public String filter;
    public boolean confirmed;
    public ExecutionTrigger trigger;
    public String timerName;
}
