package de.zendalio;

import java.util.List;
import java.util.Map;

@ApiModel
public class TranscriptionSummary {

    /**
     * String fields default to "", so JSON lacking them reads back empty, not null. The lists have
     * no default and stay null when absent.
     */
    public String brief = "";
    public String detailed = "";
    public String noteworthy = "";
    public List<SpeakerKeys> keysPerSpeaker;
    public String categories = "";
    public String reason = "";
    public String invoiceText = "";

    /**
     * Ticket numbers or ticket titles mentioned in the call.
     */
    public List<String> ticketRefs;

    /**
     * Contact names mentioned in the call.
     */
    public List<String> contactRefs;

    public String entities = "";
    public String toneMood = "";
    /**
     * A summary without a confidence value carries 0 here.
     */
    public int confidenceValue = 0;
    public String confidenceDescription = "";

    @ApiModel
    public static class SpeakerKeys {

        public int channel;
        public int speakerId;
        // Optional speaker name.
        public String name = "";
        // Optional characterization (e.g., "Kunde", "Anschlussinhaber").
        public String side = "";
        /**
         * Null when the JSON has no actions.
         */
        public Map<String, List<String>> actions;
    }
}
