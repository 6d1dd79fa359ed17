/*
 * Event payload for a recording start; every field comes from CallEventBase.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@FpEvent("StartRecordingEvent")
@ApiModel
public class StartRecordingEvent extends CallEventBase {
}
