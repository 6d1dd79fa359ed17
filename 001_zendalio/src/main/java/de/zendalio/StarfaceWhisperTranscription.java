/*
 * Plain holder for the text of two audio channels, with public fields and getters. Unlike
 * OpenAIWhisperTranscription it has no fallback field, so a missing channel text stays null.
 */
package de.zendalio;

@ApiModel
public class StarfaceWhisperTranscription implements TranscriptionPayload {
    public String textChannel1;
    public String textChannel2;


    public StarfaceWhisperTranscription() {
    }

    public StarfaceWhisperTranscription(String textChannel1, String textChannel2) {
        this.textChannel1 = textChannel1;
        this.textChannel2 = textChannel2;
    }

    public String getTextChannel1() {
        return textChannel1;
    }
    public String getTextChannel2() {
        return textChannel2;
    }

    @Override
    public String toString() {
        return "StarfaceWhisperTranscription{" +
                "textChannel1='" + textChannel1 + "', " +
                "textChannel2='" + textChannel2 + '\'' +
                '}';
    }
}
