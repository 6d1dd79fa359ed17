/*
 * Holds one transcription in a form independent of the provider: overall time and confidence, a
 * list of paragraphs carrying text, channel, speaker, timing and confidence, and a Source giving
 * provider, model and speaker layout. The repository serializes it to JSON for the
 * base_transcription column and reads it back.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.List;

@ApiModel
public class BaseTranscription {

    public long time = 0L;
    public float confidence = 0;
    /**
     * Starts as an empty list rather than null, so callers can append paragraphs without a null
     * check.
     */
    public List<Paragraph> paragraphs = new ArrayList<>();

    /**
     * Where this transcription came from and how its speakers are laid out.
     */
    public Source source;

    @ApiModel
    public static class Source {

        /**
         * Intended values for speakerLayout. That field is a plain String, so nothing enforces
         * that it holds one of these.
         */
        public static final String LAYOUT_DIARIZED = "diarized";

        public static final String LAYOUT_CHANNEL_PER_SIDE = "channel_per_side";

        public static final String LAYOUT_CHANNEL_PER_SIDE_HEURISTIC = "channel_per_side_heuristic";

        public static final String LAYOUT_SINGLE_SPEAKER = "single_speaker";

        /** Provider id of the transcription. */
        public String provider;

        /** The recognition model used for the transcription. */
        public String model;

        public String speakerLayout;

        public Source() {
        }

        /**
         * Leaves model null. Callers set it afterwards when it is known.
         */
        public Source(String provider, String speakerLayout) {
            this.provider = provider;
            this.speakerLayout = speakerLayout;
        }

        @Override
        public String toString() {
            return "Source{provider='" + provider + "', model='" + model + "', speakerLayout='" + speakerLayout
                + "'}";
        }
    }

    @ApiModel
    public static class Paragraph {

        public String text = "";
        public int channel = 0;
        public int speaker = 0;
        public float start = 0;
        public float end = 0;
        public float confidence = 0;

        @Override
        public String toString() {
            return "Paragraph{" + "text='" + text + '\'' + ", channel=" + channel + ", speaker=" + speaker + ", start="
                + start + ", end=" + end + ", confidence=" + confidence + '}';
        }
    }

    @Override
    public String toString() {
        // Leaves out source, so two transcriptions from different providers can print the same
        // way.
        return "BaseTranscription{" + "time=" + time + ", confidence=" + confidence + ", paragraphs=" + paragraphs
            + '}';
    }
}
