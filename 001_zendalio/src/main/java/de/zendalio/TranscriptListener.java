package de.zendalio;

/**
 * Receives the transcripts and errors of a live (streaming) transcription session.
 */
public interface TranscriptListener {

    void onPartial(StreamingTranscript partial);

    void onFinal(StreamingTranscript finalEvent);

    void onError(int channel, Throwable error);
}
