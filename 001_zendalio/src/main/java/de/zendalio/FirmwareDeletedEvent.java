/*
 * Payload reporting that firmware files of one vendor were deleted, with trigger and timerName.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Event wenn Firmware-Dateien gelöscht wurden.
 */
@FpEvent("FirmwareDeletedEvent")
@ApiModel
public class FirmwareDeletedEvent {
    public String vendor;
    public ExecutionTrigger trigger;
    public String timerName;
}
