/*
 * Payload requesting a directory import for one source, carrying the trigger and timerName.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent(value = "ExecuteDirectoryImport")
@ApiModel
public class ExecuteDirectoryImport {
    public String sourceId;
    public ExecutionTrigger trigger;
    public String timerName;
}
