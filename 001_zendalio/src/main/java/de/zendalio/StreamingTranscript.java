package de.zendalio;

@ApiModel
public final class StreamingTranscript {
    public int channel;
    /** Transcribed text; defaults to an empty string. */
    public String text = "";
    public double start;
    public double end;
    /** Provider-supplied confidence score. */
    public double confidence;
    /** True for the final of an utterance; false for in-flight partials. */
    public boolean isFinal;

    /**
     * Leaves text as "" and all numbers at 0 until fields are filled.
     */
    public StreamingTranscript() {
    }

    public StreamingTranscript(int channel, String text, double start, double end,
                                double confidence, boolean isFinal) {
        this.channel = channel;
        // Stored as given, so a null argument replaces the "" default.
        this.text = text;
        this.start = start;
        this.end = end;
        this.confidence = confidence;
        this.isFinal = isFinal;
    }

    @Override
    public String toString() {
        return "StreamingTranscript{channel=" + channel +
                ", isFinal=" + isFinal +
                ", start=" + start + ", end=" + end +
                ", text='" + text + "'}";
    }
}
