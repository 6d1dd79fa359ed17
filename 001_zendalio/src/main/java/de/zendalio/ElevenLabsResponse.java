/*
 * Jackson model of an ElevenLabs transcription result. Snake-case JSON names map through
 * @JsonProperty, and the other fields bind by getter and setter name. A response may carry a flat
 * word list with speaker ids, per-channel transcripts with their own words, or both.
 * ElevenLabsMapper takes the channel path whenever transcripts is non-empty.
 */
package de.zendalio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@ApiModel
public class ElevenLabsResponse implements TranscriptionPayload {
    @JsonProperty("language_code")
    private String languageCode;

    @JsonProperty("language_probability")
    private double languageProbability;

    private String text;
    /**
     * Flat word list with speaker ids, used by the mapper only when transcripts is null or empty.
     */
    private List<WordEntry> words;
    /**
     * When non-empty, this list takes precedence over words in the mapper.
     */
    private List<ChannelTranscript> transcripts;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public double getLanguageProbability() {
        return languageProbability;
    }

    public void setLanguageProbability(double languageProbability) {
        this.languageProbability = languageProbability;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<WordEntry> getWords() {
        return words;
    }

    public void setWords(List<WordEntry> words) {
        this.words = words;
    }

    public List<ChannelTranscript> getTranscripts() {
        return transcripts;
    }

    public void setTranscripts(List<ChannelTranscript> transcripts) {
        this.transcripts = transcripts;
    }

    @ApiModel
    public static class ChannelTranscript {
        @JsonProperty("channel_index")
        private Integer channelIndex;
        private String text;
        /**
         * The start and end times of these words drive the mapper's split of paragraphs on pauses.
         */
        private List<WordEntry> words;

        public Integer getChannelIndex() {
            return channelIndex;
        }

        public void setChannelIndex(Integer channelIndex) {
            this.channelIndex = channelIndex;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public List<WordEntry> getWords() {
            return words;
        }

        public void setWords(List<WordEntry> words) {
            this.words = words;
        }
    }

    @ApiModel
    public static class WordEntry {
        /**
         * Entries with null text are skipped by the mapper.
         */
        private String text;
        /**
         * The mapper compares start against the previous entry's end to detect pauses, and stores
         * both on the paragraph as floats.
         */
        private double start;
        private double end;
        /**
         * Log probability of the entry, which the mapper converts with exp into a 0..1 confidence.
         */
        private double logprob;
        /**
         * Null, or "word" in any letter case, marks a word. Any other value is treated as text
         * that only extends the current paragraph.
         */
        private String type;

        @JsonProperty("speaker_id")
        private String speakerId;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public double getStart() {
            return start;
        }

        public void setStart(double start) {
            this.start = start;
        }

        public double getEnd() {
            return end;
        }

        public void setEnd(double end) {
            this.end = end;
        }

        public double getLogprob() {
            return logprob;
        }

        public void setLogprob(double logprob) {
            this.logprob = logprob;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSpeakerId() {
            return speakerId;
        }

        public void setSpeakerId(String speakerId) {
            this.speakerId = speakerId;
        }
    }
}
