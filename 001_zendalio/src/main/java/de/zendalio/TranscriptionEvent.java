/*
 * Payload carrying one call transcription as JSON and as raw text, with the service, call parties,
 * start time and a voicemail flag.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@FpEvent("TranscriptionEvent")
@ApiModel
public class TranscriptionEvent {
    public long startTime;
    public String channel;
    public String transcriptionJson;
    public String rawTranscription;
    public String service;
    public String instanceName;
    public String calledNumber;
    public String callerNumber;
    public String callerName;
    public boolean voicemail;
}
