/*
 * Payload recording one field change on a call summary, with before and after values, the changing
 * account, and call details.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@ApiModel
@FpEvent("TranscriptionSummaryChangedEvent")
public class TranscriptionSummaryChangedEvent {
    public long callId;
    public boolean voicemail;
    public long timestamp;
    public String changedField;
    public String before;
    public String after;
    public int changedByAccountId;

    /**
     * Both numbers start as empty strings rather than null when left unset.
     */
    public String callerNumber = "";
    public String calledNumber = "";
    public boolean incoming;

    public long startTime;
    public long endTime;
    public int recordedAccountId;
}
