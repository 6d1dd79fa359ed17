/*
 * Converts an ElevenLabs speech-to-text result into a BaseTranscription. If per-channel
 * transcripts are present, each channel's words are grouped into paragraphs that break on pauses
 * longer than 1.5. All channels' paragraphs are then sorted by start time. Otherwise the single
 * word list starts a new paragraph at each change of speaker id. Both paths close paragraphs
 * through flushParagraph. One shared ConfidenceAccumulator collects every word for the overall
 * figure, while a fresh one per paragraph gives that paragraph's value.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class ElevenLabsMapper implements Converter<ElevenLabsResponse> {
    /**
     * In channel mode, a pause greater than this starts a new paragraph. The pause is measured
     * from the end of the last entry to the start of the next word, and exactly 1.5 does not
     * count.
     */
    private static final double paragraphGapSeconds = 1.5;
    /**
     * Words below this confidence get a <cNN> tag; 0.90 itself stays untagged.
     */
    private static final float lowConfidenceThreshold = 0.90f;

    @Override
    public BaseTranscription convert(ElevenLabsResponse response, long time) {
        BaseTranscription transcription = new BaseTranscription();
        transcription.time = time;
        transcription.paragraphs = new ArrayList<>();

        // A null response yields an empty transcription with no source and confidence left unset.
        if (response == null) {
            return transcription;
        }

        ConfidenceAccumulator accumulator = new ConfidenceAccumulator();

        if (response.getTranscripts() != null && !response.getTranscripts().isEmpty()) {
            transcription.source = new BaseTranscription.Source("elevenlabs", "channel_per_side");
            addChannelParagraphs(response, transcription, accumulator);
        } else {
            transcription.source = new BaseTranscription.Source("elevenlabs", "diarized");
            addDiarizedParagraphs(response, transcription, accumulator);
        }

        // The average runs over all words, not over paragraphs. One paragraph with a single word
        // at 0.5 and another with three words at 1.0 give 0.875, not 0.75.
        transcription.confidence = accumulator.average();

        return transcription;
    }

    private void addChannelParagraphs(ElevenLabsResponse response,
                                      BaseTranscription transcription,
                                      ConfidenceAccumulator accumulator) {
        for (ElevenLabsResponse.ChannelTranscript channelTranscript : response.getTranscripts()) {
            if (channelTranscript == null) {
                continue;
            }
            // A missing channel index falls back to channel 0.
            int channel = channelTranscript.getChannelIndex() != null ? channelTranscript.getChannelIndex() : 0;
            buildParagraphs(transcription, channelTranscript.getWords(), channel, accumulator);
        }

        // Merges all channels into one timeline. List.sort is stable, so paragraphs with equal
        // starts keep their channel order.
        transcription.paragraphs.sort(Comparator.comparingDouble(paragraph -> paragraph.start));
    }

    private void buildParagraphs(BaseTranscription transcription,
                                 List<ElevenLabsResponse.WordEntry> words,
                                 int channel,
                                 ConfidenceAccumulator accumulator) {
        if (words == null) {
            return;
        }

        BaseTranscription.Paragraph current = null;
        StringBuilder textBuilder = new StringBuilder();
        ConfidenceAccumulator paragraphAccumulator = new ConfidenceAccumulator();
        // -1 marks that no entry has been seen yet, so the first word never triggers a gap break.
        double lastEnd = -1.0;

        for (ElevenLabsResponse.WordEntry wordEntry : words) {
            if (wordEntry == null || wordEntry.getText() == null) {
                continue;
            }

            boolean isWord = wordEntry.getType() == null || "word".equalsIgnoreCase(wordEntry.getType());

            // Non-word entries are appended verbatim and extend both the paragraph end and the gap
            // reference; before the first word they are dropped. Words themselves get no
            // separator, so any spacing in the text comes from these entries.
            if (!isWord) {
                if (current != null) {
                    textBuilder.append(wordEntry.getText());
                    current.end = (float) wordEntry.getEnd();
                    lastEnd = wordEntry.getEnd();
                }
                continue;
            }

            boolean needNewParagraph = false;
            if (lastEnd >= 0) {
                // For example, a last end of 3.0 and a next start of 4.6 give a gap of 1.6 and a
                // new paragraph. A start of 4.5 gives 1.5 and keeps the paragraph.
                double gap = wordEntry.getStart() - lastEnd;
                if (gap > paragraphGapSeconds) {
                    needNewParagraph = true;
                }
            }

            if (current == null || needNewParagraph) {
                // The previous paragraph must be flushed before the builder and paragraph
                // accumulator are reset, or its text and confidence would be lost. Flushing null
                // does nothing. Every channel paragraph gets speaker 0.
                flushParagraph(transcription, current, textBuilder, paragraphAccumulator);
                current = new BaseTranscription.Paragraph();
                current.channel = channel;
                current.speaker = 0;
                current.start = (float) wordEntry.getStart();
                textBuilder.setLength(0);
                paragraphAccumulator = new ConfidenceAccumulator();
            }

            float confidence = wordConfidence(wordEntry);
            accumulator.add(confidence);
            paragraphAccumulator.add(confidence);
            textBuilder.append(formatWord(wordEntry.getText(), confidence));
            current.end = (float) wordEntry.getEnd();
            lastEnd = wordEntry.getEnd();
        }

        // Closes the last open paragraph, which no later word would flush.
        flushParagraph(transcription, current, textBuilder, paragraphAccumulator);
    }

    private void addDiarizedParagraphs(ElevenLabsResponse response,
                                       BaseTranscription transcription,
                                       ConfidenceAccumulator accumulator) {
        if (response.getWords() == null) {
            return;
        }

        BaseTranscription.Paragraph current = null;
        String currentSpeaker = null;
        StringBuilder textBuilder = new StringBuilder();
        ConfidenceAccumulator paragraphAccumulator = new ConfidenceAccumulator();

        for (ElevenLabsResponse.WordEntry wordEntry : response.getWords()) {
            if (wordEntry == null || wordEntry.getText() == null) {
                continue;
            }

            boolean isWord = wordEntry.getType() == null || "word".equalsIgnoreCase(wordEntry.getType());

            if (!isWord) {
                if (current != null) {
                    textBuilder.append(wordEntry.getText());
                    current.end = (float) wordEntry.getEnd();
                }
                continue;
            }

            // StringUtils.equals is null-safe, so consecutive words without a speaker id stay
            // together. Any change of id, including to or from null, opens a new paragraph; this
            // path does no pause check.
            if (current == null || !StringUtils.equals(currentSpeaker, wordEntry.getSpeakerId())) {
                flushParagraph(transcription, current, textBuilder, paragraphAccumulator);
                current = new BaseTranscription.Paragraph();
                current.start = (float) wordEntry.getStart();
                // The paragraph stores the id reduced to a number, but the raw string is kept for
                // comparison. So "a1" and "b1" still split paragraphs even though both become 1.
                current.speaker = parseSpeakerId(wordEntry.getSpeakerId());
                currentSpeaker = wordEntry.getSpeakerId();
                textBuilder.setLength(0);
                paragraphAccumulator = new ConfidenceAccumulator();
            }

            if (current == null) {
                continue;
            }

            float confidence = wordConfidence(wordEntry);
            accumulator.add(confidence);
            paragraphAccumulator.add(confidence);
            textBuilder.append(formatWord(wordEntry.getText(), confidence));
            current.end = (float) wordEntry.getEnd();
        }

        flushParagraph(transcription, current, textBuilder, paragraphAccumulator);
    }

    private void flushParagraph(BaseTranscription transcription,
                                BaseTranscription.Paragraph paragraph,
                                StringBuilder textBuilder,
                                ConfidenceAccumulator paragraphAccumulator) {
        if (paragraph == null) {
            return;
        }

        // Trimming strips leading and trailing non-word entries kept verbatim. A paragraph whose
        // text ends up empty is not added.
        paragraph.text = textBuilder.toString().trim();
        paragraph.confidence = paragraphAccumulator.average();
        if (!paragraph.text.isEmpty()) {
            transcription.paragraphs.add(paragraph);
        }
    }

    /**
     * Turns the entry's log probability back into a probability: 0 gives 1.0, and -0.5 gives about
     * 0.61, tagged as <c61>. Positive log probabilities clamp to 1.0. A logprob absent from the
     * JSON stays 0.0 and so counts as full confidence.
     */
    private static float wordConfidence(ElevenLabsResponse.WordEntry wordEntry) {
        double logprob = wordEntry.getLogprob();
        double confidence = Math.exp(logprob);
        if (confidence <= 0.0) {
            return 0.0f;
        }
        if (confidence >= 1.0) {
            return 1.0f;
        }
        return (float) confidence;
    }

    /**
     * Sums in double, so many small values add up with less rounding than a float sum. average
     * returns 0 for an empty set, such as a response with no words.
     */
    private static final class ConfidenceAccumulator {
        private double sum = 0.0;
        private int count = 0;

        void add(float value) {
            sum += value;
            count += 1;
        }

        float average() {
            if (count == 0) {
                return 0.0f;
            }
            return (float) (sum / count);
        }
    }

    private static String formatWord(String word, float confidence) {
        if (word == null) {
            return "";
        }

        if (confidence >= lowConfidenceThreshold) {
            return word;
        }

        // The tag goes after each run of letters and before trailing non-letters, so "ja." at 0.42
        // becomes "ja<c42>.".
        int confidencePercent = Math.round(confidence * 100.0f);
        return word.replaceAll(
                "(?U)(\\p{L}+)(\\P{L}*)",
                String.format("$1%s$2", Matcher.quoteReplacement("<c" + confidencePercent + ">"))
        );
    }

    /**
     * Keeps only the digits of the id: "speaker_2" gives 2 and "s1x0" gives 10. Blank input, input
     * without digits, or digits too large for an int give 0.
     */
    private int parseSpeakerId(String raw) {
        if (StringUtils.isBlank(raw)) {
            return 0;
        }

        String digits = raw.replaceAll("\\D+", "");
        if (digits.isEmpty()) {
            return 0;
        }

        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
