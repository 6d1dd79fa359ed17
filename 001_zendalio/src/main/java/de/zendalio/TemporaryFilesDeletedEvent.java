package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Event wenn temporäre Dateien gelöscht wurden.
 */
@FpEvent("TemporaryFilesDeletedEvent")
@ApiModel
public class TemporaryFilesDeletedEvent {
    /**
     * Says nothing about which files went, only trigger and timerName.
     */
    public ExecutionTrigger trigger;
    public String timerName;
}
