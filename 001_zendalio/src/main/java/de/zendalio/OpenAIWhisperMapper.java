/*
 * Maps a two-channel Whisper result to a BaseTranscription with up to two paragraphs, for channels
 * 0 and 1. Both have speaker 0 and no timing or confidence. A null response, or a channel with
 * blank text, leaves that paragraph out.
 */
package de.zendalio;

public class OpenAIWhisperMapper implements Converter<OpenAIWhisperTranscription> {
    @Override
    public BaseTranscription convert(OpenAIWhisperTranscription transcriptionResponse, long timer) {
        BaseTranscription.Paragraph paragraph1 = new BaseTranscription.Paragraph();
        paragraph1.channel = 0;
        paragraph1.speaker = 0;
        // getTextChannel1 falls back to the plain "text" field, so a single-text response lands on
        // channel 0.
        paragraph1.text = transcriptionResponse == null ? null : transcriptionResponse.getTextChannel1();

        BaseTranscription.Paragraph paragraph2 = new BaseTranscription.Paragraph();
        paragraph2.channel = 1;
        paragraph2.speaker = 0;
        paragraph2.text = transcriptionResponse == null ? null : transcriptionResponse.getTextChannel2();

        BaseTranscription transcription = new BaseTranscription();
        transcription.time = timer;
        transcription.source = new BaseTranscription.Source("openai-whisper", "channel_per_side");
        addIfNotBlank(transcription, paragraph1);
        addIfNotBlank(transcription, paragraph2);
        return transcription;
    }

    /**
     * Text made only of whitespace counts as blank, so " " is not added.
     */
    private static void addIfNotBlank(BaseTranscription transcription, BaseTranscription.Paragraph paragraph) {
        if (paragraph.text != null && !paragraph.text.isBlank()) {
            transcription.paragraphs.add(paragraph);
        }
    }
}
