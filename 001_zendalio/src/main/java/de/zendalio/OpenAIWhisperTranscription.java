/*
 * Holds transcription text for two audio channels. On input it also accepts a single "text" field,
 * which getTextChannel1 returns whenever textChannel1 is null.
 */
package de.zendalio;

import com.fasterxml.jackson.annotation.JsonProperty;

@ApiModel
public class OpenAIWhisperTranscription implements TranscriptionPayload {
    public String textChannel1;
    public String textChannel2;

    @JsonProperty(value = "text", access = JsonProperty.Access.WRITE_ONLY)
    public String rawText;

    public OpenAIWhisperTranscription() {
    }

    public OpenAIWhisperTranscription(String textChannel1, String textChannel2) {
        this.textChannel1 = textChannel1;
        this.textChannel2 = textChannel2;
    }

    public String getTextChannel1() {
        return textChannel1 != null ? textChannel1 : rawText;
    }

    public String getTextChannel2() {
        return textChannel2;
    }

    @Override
    public String toString() {
        // rawText is not part of the string, so a text-only response prints textChannel1 as null.
        return "OpenAIWhisperTranscription{" +
                "textChannel1='" + textChannel1 + '\'' +
                ", textChannel2='" + textChannel2 + '\'' +
                '}';
    }
}
