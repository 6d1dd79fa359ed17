package de.zendalio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import okhttp3.OkHttpClient;

/**
 * Base implementation containing common functionality for transcriber implementations
 */
public abstract class AbstractTranscriber implements Transcriber {
    /**
     * Declared for subclasses; no method shown here reads it.
     */
    protected static final String WAV_MIME_TYPE = "audio/wav";
    protected final ModuleLogger logger;
    protected final OkHttpClient httpClient;

    /**
     * Each instance gets its own client with 60-second connect, read and write timeouts.
     */
    protected AbstractTranscriber(ModuleLogger logger) {
        this.logger = logger;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Constructor with a custom HttpClient
     */
    protected AbstractTranscriber(ModuleLogger logger, OkHttpClient httpClient) {
        this.logger = logger;
        this.httpClient = httpClient;
    }

    @Override
    public void transcribe(Path sourceFileA, Path sourceFileB, Path destinationFile) {
        // Used only in log messages, e.g. "a.wav and b.wav", or just "a.wav" when B is null.
        String sourceDescription = sourceFileA + (sourceFileB != null ? " and " + sourceFileB : "");
        logger.debug("Processing stereo audio from files: " + sourceDescription);

        // Validate input files
        validateWavFile(sourceFileA);
        // Validation runs before the try below, so its IllegalArgumentException reaches the caller
        // as is and is not wrapped in RuntimeException.
        if (sourceFileB != null) {
            validateWavFile(sourceFileB);
        }

        try {
            String transcription;
            if (supportsStereoInput()) {
                // Two sources are merged into one interleaved stereo WAV and transcribed together.
                if (sourceFileB == null) {
                    // A stereo-capable provider with only one source sends that file unchanged,
                    // without merging.
                    transcription = transcribeFile(sourceFileA);
                } else {
                    // Created before merging so the finally block deletes it even when merging,
                    // writing or transcribing fails.
                    Path stereoTempFile = Files.createTempFile("stereo_audio_", ".wav");
                    // Closing the merged stream also closes both source streams.
                    try (AudioInputStream stereoStream = StereoAudioMerger.mergeToStereo(sourceFileA, sourceFileB)) {
                        // Write stereo stream to temporary file
                        AudioSystem.write(stereoStream, AudioFileFormat.Type.WAVE, stereoTempFile.toFile());
                        // Must finish inside the try, because the finally block deletes the file
                        // right after.
                        transcription = transcribeFile(stereoTempFile);
                    } finally {
                        Files.deleteIfExists(stereoTempFile);
                    }
                }
            } else {
                // Each source file is transcribed on its own and the results are combined.
                String inboundText = transcribeFile(sourceFileA);
                // The right channel is passed as null when there is no second file.
                String outboundText = (sourceFileB != null) ? transcribeFile(sourceFileB) : null;
                transcription = transcribeChannels(inboundText, outboundText);
            }

            // An empty result is only warned about. writeTranscription then writes nothing, so the
            // destination file is left as it was.
            if (transcription == null || transcription.isEmpty()) {
                logger.warn("Received empty transcription result for files: " + sourceDescription);
            }

            writeTranscription(transcription, destinationFile);
        } catch (UnsupportedAudioFileException e) {
            // Every failure is rethrown as RuntimeException with the same message, the cause
            // attached. ErrorReportingTranscriber relies on this.
            logger.errorWithStack("Unsupported audio file format during transcription", e);
            throw new RuntimeException("Failed to process audio files", e);
        } catch (IOException e) {
            logger.errorWithStack("IO error during transcription process", e);
            throw new RuntimeException("Failed to process audio files", e);
        } catch (Exception e) {
            // Also wraps RuntimeExceptions from providers and the merger's format-mismatch
            // IllegalArgumentException.
            logger.errorWithStack("Unexpected error during transcription", e);
            throw new RuntimeException("Failed to process audio files", e);
        }
    }

    /**
     * Whether this provider's input comes as a single stereo WAV (the two source files
     * interleaved by {@link StereoAudioMerger}) instead of one separately transcribed file
     * per channel.
     *
     * @return {@code true} for single-file providers, {@code false} for per-channel
     *         providers that produce one transcription per source file.
     */
    protected abstract boolean supportsStereoInput();

    /**
     * Transcribe a single audio file using the provider-specific API.
     *
     * @param channelFile WAV file to transcribe
     * @return Raw transcription payload produced by the remote service
     */
    protected abstract String transcribeFile(Path channelFile);

    /**
     * Combine the two channel transcriptions into the final output.
     *
     * @param left  transcription of the first source file
     * @param right transcription of the second source file, or {@code null} if there is none
     * @return Combined transcription
     */
    protected abstract String transcribeChannels(String left, String right);

    /**
     * Write transcription to destination file
     */
    private void writeTranscription(String transcription, Path destinationFile) {
        if (transcription != null && !transcription.isEmpty()) {
            try {
                logger.debug("Writing transcription to file: " + destinationFile);
                // Creates or truncates the file, written as UTF-8.
                Files.writeString(destinationFile, transcription);
            } catch (IOException e) {
                logger.errorWithStack("Failed to write transcription to file: " + destinationFile, e);
                throw new RuntimeException("Failed to write transcription to file", e);
            }
        }
    }

    /**
     * Checks existence first, then a case-insensitive ".wav" suffix ("CALL.WAV" passes). File
     * content is not inspected here.
     */
    private void validateWavFile(Path sourceFile) {
        if (!Files.exists(sourceFile)) {
            String message = "Source file does not exist: " + sourceFile;
            logger.error(message);
            throw new IllegalArgumentException(message);
        }

        if (!sourceFile.toString().toLowerCase().endsWith(".wav")) {
            String message = "Source file must be a WAV file: " + sourceFile;
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
    }
}
