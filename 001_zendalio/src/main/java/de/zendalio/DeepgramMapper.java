/*
 * Converts a channel-per-side Deepgram response into a BaseTranscription. convert first collects
 * the words of each channel's first alternative and averages the channels' confidences. It then
 * builds paragraphs from the result-level paragraph list, which names its channel, or else from
 * each channel's own paragraphs, taking the channel from list position. buildParagraph selects
 * that channel's words by time window and uses them both for the text, with low-confidence words
 * tagged, and for the paragraph confidence.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

public class DeepgramMapper implements Converter<DeepgramResponse> {
    @Override
    public BaseTranscription convert(DeepgramResponse transcriptionResponse, long time) {
        BaseTranscription transcription = new BaseTranscription();
        transcription.time = time;
        transcription.paragraphs = new ArrayList<>();
        transcription.source = new BaseTranscription.Source("deepgram", "channel_per_side");
        
        // An empty channel list returns before the average below, which would divide by zero and
        // give NaN. The result then has no paragraphs and no confidence set.
        if (transcriptionResponse.results.channels.isEmpty()) {
            return transcription;
        }

        // Extract raw words, we need them to decide in which Paragraph they belong
        List<List<DeepgramResponse.Word>> wordsByChannel = transcriptionResponse.results.channels.stream()
                .map(channel -> channel.alternatives.get(0).words)
                .collect(Collectors.toList());

        // Set overall confidence as average of channel confidences
        transcription.confidence = transcriptionResponse.results.channels.stream()
                .map(channel -> channel.alternatives.get(0).confidence)
                .reduce(0.0f, Float::sum) / transcriptionResponse.results.channels.size();

        if (transcriptionResponse.results.paragraphs != null) {
            // Each result-level paragraph carries its own channel, which must be a valid index
            // into wordsByChannel or get throws.
            transcriptionResponse.results.paragraphs.paragraphs.forEach(
                    p -> transcription.paragraphs.add(buildParagraph(p, p.channel, wordsByChannel))
            );
        } else {
            // Without result-level paragraphs, use the paragraphs of each channel
            AtomicInteger channelCounter = new AtomicInteger(0);
            // Channel paragraphs carry no channel number, so a counter supplies the channel's list
            // position, matching the index in wordsByChannel. The counter is an AtomicInteger
            // because a lambda cannot reassign a local variable.
            transcriptionResponse.results.channels.forEach(channel -> {
                int currentChannel = channelCounter.getAndIncrement();
                // A channel without paragraphs contributes nothing instead of failing.
                Optional.ofNullable(channel.alternatives.get(0).paragraphs).map(p -> p.paragraphs).orElse(List.of()).forEach(
                    paragraph -> transcription.paragraphs.add(buildParagraph(paragraph, currentChannel, wordsByChannel))
                );
            });
        }

        return transcription;
    }

    private BaseTranscription.Paragraph buildParagraph(DeepgramResponse.Paragraph source, int channelIndex,
                                                       List<List<DeepgramResponse.Word>> wordsByChannel) {
        List<DeepgramResponse.Word> words = wordsByChannel.get(channelIndex);

        BaseTranscription.Paragraph paragraph = new BaseTranscription.Paragraph();
        paragraph.channel = channelIndex;
        paragraph.speaker = source.speaker;
        paragraph.start = source.start;
        paragraph.end = source.end;
        paragraph.text = buildText(source, words);
        // The same time window as in buildText decides which words count, so text and confidence
        // describe the same words.
        paragraph.confidence = averageConfidence(words, source.start, source.end);
        return paragraph;
    }

    /**
     * Returns 0 when the channel has no words, or none lie fully inside start..end. Otherwise it
     * returns the plain mean; for example, words at 0.8 and 1.0 give 0.9.
     */
    private float averageConfidence(List<DeepgramResponse.Word> words, float start, float end) {
        if (words == null || words.isEmpty()) {
            return 0.0f;
        }

        // A word that straddles an edge, such as 3.8 to 4.2 in a paragraph ending at 4.0, is left
        // out of the paragraph.
        List<DeepgramResponse.Word> candidates = words.stream()
                .filter(w -> w.start >= start && w.end <= end)
                .collect(Collectors.toList());

        if (candidates.isEmpty()) {
            return 0.0f;
        }

        return candidates.stream()
                .map(w -> w.confidence)
                .reduce(0.0f, Float::sum) / candidates.size();
    }

    private String buildText(DeepgramResponse.Paragraph source, List<DeepgramResponse.Word> words) {
        // Words belong to a paragraph when they start and end inside the paragraph block
        List<DeepgramResponse.Word> candidates = (words == null ? List.<DeepgramResponse.Word>of() : words).stream()
                .filter(w -> w.start >= source.start && w.end <= source.end)
                .collect(Collectors.toList());

        // We might get a channel paragraph without any words. Fallback to the transcription of the sentences.
        if (candidates.isEmpty()) {
            // Sentences are joined with single spaces, and this fallback text carries no
            // confidence tags.
            return source.sentences.stream()
                    .map(it -> it.text)
                    .collect(Collectors.joining(" "));
        }

        StringBuilder text = new StringBuilder();
        // Words are separated by single spaces, with punctuation already attached to
        // punctuated_word.
        for (DeepgramResponse.Word word : candidates) {
            if (text.length() > 0) {
                text.append(" ");
            }

            // In case our confidence is below 90%, mark the word with its confidence
            if (word.confidence < 0.9f) {
                // The regex inserts the tag after each run of letters and before any trailing
                // non-letters. "Hallo," at 0.734 rounds to 73 and becomes "Hallo<c73>,", and
                // "e-mail" becomes "e<c73>-mail<c73>". quoteReplacement escapes any $ or \ in the
                // tag, so only $1 and $2 act as group references. A word at exactly 0.9 is not
                // tagged.
                int confidence = Math.round(word.confidence * 100.0f);
                text.append(word.punctuated_word.trim()
                        .replaceAll("(?U)(\\p{L}+)(\\P{L}*)",
                                String.format("$1%s$2",
                                        Matcher.quoteReplacement("<c" + confidence + ">")
                                )));
            } else {
                text.append(word.punctuated_word);
            }
        }
        return text.toString();
    }
}
