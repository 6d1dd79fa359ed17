/*
 * Deserialization model of a Deepgram result. Each channel holds alternatives with words, a
 * confidence and optional paragraphs, and paragraphs may also come at result level, tagged with a
 * channel. DeepgramMapper reads only the first alternative of each channel.
 */
package de.zendalio;

import java.util.List;

@ApiModel
public class DeepgramResponse implements TranscriptionPayload {
    public Results results;

    private DeepgramResponse() {
    }

    @ApiModel
    public static class Results {
        public List<Channel> channels;
        public ResultsParagraphs paragraphs; // May be null
    }

    @ApiModel
    public static class Channel {
        public List<Alternative> alternatives;
    }

    @ApiModel
    public static class Alternative {
        public AlternativeParagraphs paragraphs;
        public List<Word> words;
        public float confidence;
    }

    @ApiModel
    public static class AlternativeParagraphs {
        public List<Paragraph> paragraphs;
    }

    @ApiModel
    public static class Paragraph {
        /**
         * Sentence texts are used only when no word falls fully inside the paragraph's start..end
         * window.
         */
        public List<Sentence> sentences;
        public int speaker;
        /**
         * Start and end bound the window that selects words by their own start and end times.
         */
        public float start;
        public float end;
    }

    @ApiModel
    public static class Sentence {
        public String text;
    }

    @ApiModel
    public static class Word {
        public String word;
        public float start;
        public float end;
        public float confidence;
        public int speaker;
        public float speaker_confidence;
        /**
         * The mapper builds paragraph text from this field, not from word.
         */
        public String punctuated_word;
    }

    @ApiModel
    public static class ResultsParagraphs {
        public List<ChannelParagraph> paragraphs;
    }

    @ApiModel
    public static class ChannelParagraph extends Paragraph {
        /**
         * Index into the results' channel list, which the mapper uses to find the paragraph's
         * words.
         */
        public int channel;
    }
}
