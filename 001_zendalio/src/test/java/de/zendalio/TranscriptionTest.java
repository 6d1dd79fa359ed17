/*
 * Exercises the transcription stack against a local speech-to-text server object that is started
 * once for the class. It covers file transcription through each provider type and the merging of
 * two channel files into stereo. It also covers provider error classification and reporting, live
 * streaming clients for three providers, a rejected handshake, and the transcription repository.
 * host.configure switches the default provider before each call, and beans fetched afterwards use
 * that provider. The host, the server and the Whisper URL system property are shared by all tests,
 * so tests that count handshakes or reports compare against values taken before their own calls.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SttProviderStandIn;

class TranscriptionTest {

    /**
     * The key the server accepts; other keys are used to provoke rejection.
     */
    static final String KEY = "stt-key-1234";
    static AiHost host;
    static SttProviderStandIn stt;
    /**
     * Static, so one temporary directory serves the whole class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        host = new AiHost();
        stt = new SttProviderStandIn(KEY);
        // The Starface Whisper transcriber reads its URL from this system property, so it is
        // pointed at the local server before any test runs.
        System.setProperty(StarfaceWhisperTranscriber.HOST_WHISPER_URL_PROPERTY, stt.httpBaseUrl() + "/v1");
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts the server down once every test has finished.
        stt.close();
    }

    /** A WAV of the given channels, sample size and length; channel c holds the constant value base + c. */
    static byte[] wav(int channels, int bits, double seconds, int base) throws Exception {
        // Sample rate 16000 and little-endian; samples are signed only above 8 bits.
        AudioFormat format = new AudioFormat(16000, bits, channels, bits > 8, false);
        // Example: 1.5 seconds gives 24000 frames. With 2 channels at 16 bits the frame size is 4,
        // so pcm holds 96000 bytes.
        int frames = (int) (16000 * seconds);
        byte[] pcm = new byte[frames * format.getFrameSize()];
        for (int i = 0; i < pcm.length; i++) {
            // i / (bits / 8) is the sample index, and that modulo channels is the channel. For
            // 16-bit stereo with base 1 the bytes run 1,1,2,2,1,1,...; for 8-bit mono with base 5
            // every byte is 5.
            pcm[i] = (byte) ((i / (bits / 8)) % channels + base);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // AudioSystem adds the WAV header, so the result is a complete file.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** TRANSCRIBE_FILE with each provider as the default transcription profile; the mapper gives paragraphs. */
    @Test
    void transcribeFileWritesEachProvidersPayload() throws Exception {
        // A random name keeps the sidecar payload path unique within the shared directory.
        Path call = Files.write(dir.resolve("call-" + UUID.randomUUID() + ".wav"), wav(2, 16, 1.5, 1));
        TranscribeApi.TranscribeRequest request = new TranscribeApi.TranscribeRequest();
        request.absoluteFilePath = call.toString();
        // The payload is expected beside the audio, named after it with .transcription.json
        // appended, and each provider run overwrites it.
        Path payload = call.resolveSibling(call.getFileName() + ".transcription.json");
        // The expected texts name the channel, the channel count and the 1.5-second length of the
        // WAV above.
        String first = "channel 1 of 2 lasting 1.50 seconds";
        String second = "channel 2 of 2 lasting 1.50 seconds";

        host.configure(AiProviders.DEEPGRAM, stt.httpBaseUrl(), KEY, "nova-3");
        host.bean(TranscribeApi.class).transcribeFile(request);
        // The provider's own mapper turns the raw payload into paragraphs, just as a reader of the
        // stored result would.
        BaseTranscription deepgram = new DeepgramMapper().convert(
                JsonUtils.fromJson(Files.readString(payload), DeepgramResponse.class), 7L);
        assertEquals(List.of(first, second), deepgram.paragraphs.stream().map(p -> p.text).toList());
        // The second paragraph carries channel 1, so channel numbers start at 0.
        assertEquals(1, deepgram.paragraphs.get(1).channel);

        host.configure(AiProviders.ELEVENLABS, stt.httpBaseUrl(), KEY, "scribe_v1");
        host.bean(TranscribeApi.class).transcribeFile(request);
        BaseTranscription elevenLabs = new ElevenLabsMapper().convert(
                JsonUtils.fromJson(Files.readString(payload), ElevenLabsResponse.class), 7L);
        assertEquals(List.of(first, second), elevenLabs.paragraphs.stream().map(p -> p.text).toList());

        // The Whisper endpoint needs the /v1 path, and its payload yields only the first channel's
        // text.
        host.configure(AiProviders.OPENAI_WHISPER, stt.httpBaseUrl() + "/v1", KEY, "whisper-1");
        host.bean(TranscribeApi.class).transcribeFile(request);
        BaseTranscription whisper = new OpenAIWhisperMapper().convert(
                JsonUtils.fromJson(Files.readString(payload), OpenAIWhisperTranscription.class), 7L);
        assertEquals(List.of(first), whisper.paragraphs.stream().map(p -> p.text).toList());

        // Empty URL and key here; this provider's address comes from the system property set in
        // start.
        host.configure(AiProviders.STARFACE_WHISPER, "", "", "large-v3");
        host.bean(TranscribeApi.class).transcribeFile(request);
        assertEquals(first, JsonUtils.fromJson(Files.readString(payload), StarfaceWhisperTranscription.class).getTextChannel1());

        // WhisperX is configured without a key or model.
        host.configure(AiProviders.WHISPERX, stt.httpBaseUrl(), "", "");
        host.bean(TranscribeApi.class).transcribeFile(request);
        assertEquals(first, JsonUtils.fromJson(Files.readString(payload), WhisperXResponse.class).getSegments().get(0).getText());
        // Removed so the shared directory holds no leftover payload.
        Files.deleteIfExists(payload);
    }

    /** Two mono files are merged into one stereo file (any sample size); an HTTP error keeps its status for the alert. */
    @Test
    void mergesChannelFilesAndReportsProviderErrors() throws Exception {
        // 8-bit mono, half a second each; every byte of a is 1 and every byte of b is 5.
        Path a = Files.write(dir.resolve("in.wav"), wav(1, 8, 0.5, 1));
        Path b = Files.write(dir.resolve("out.wav"), wav(1, 8, 0.5, 5));
        try (AudioInputStream merged = StereoAudioMerger.mergeToStereo(a, b)) {
            byte[] head = new byte[4];
            merged.read(head);
            // Interleaved stereo: each frame holds a's byte, then b's byte.
            assertArrayEquals(new byte[]{1, 5, 1, 5}, head);
            assertEquals(2, merged.getFormat().getChannels());
        }

        host.configure(AiProviders.DEEPGRAM, stt.httpBaseUrl(), KEY, "nova-3");
        Path result = dir.resolve("merged.json");
        // The default transcriber merges a and b itself and writes the provider answer to result.
        host.bean(TranscriberFactory.class).createDefaultTranscriber().transcribe(a, b, result);
        assertTrue(Files.readString(result).contains("channel 2 of 2 lasting 0.50 seconds"));

        // The server rejects this key.
        host.configure(AiProviders.DEEPGRAM, stt.httpBaseUrl(), "wrong-key", "nova-3");
        int reports = host.reports.events.size();
        // The failure surfaces as a RuntimeException that ErrorMapper classifies as an
        // authentication error, and it adds exactly one report.
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> host.bean(TranscriberFactory.class).createDefaultTranscriber().transcribe(a, b, result));
        assertEquals(ErrorKind.AUTHENTICATION, ErrorMapper.classify(error).orElseThrow().getKind());
        assertEquals(reports + 1, host.reports.events.size());
    }

    /** Deepgram paragraphs and words are optional in the payload. */
    @Test
    void deepgramMapperCopesWithoutParagraphsAndWords() throws Exception {
        DeepgramResponse response = JsonUtils.fromJson(
                "{\"results\":{\"channels\":[{\"alternatives\":[{\"confidence\":0.5}]}],"
                        + "\"paragraphs\":{\"paragraphs\":[{\"channel\":0,\"start\":0,\"end\":1,\"sentences\":[{\"text\":\"Hallo.\"}]}]}}}",
                DeepgramResponse.class);
        assertEquals("Hallo.", new DeepgramMapper().convert(response, 1L).paragraphs.get(0).text);
        response.results.paragraphs = null;
        assertTrue(new DeepgramMapper().convert(response, 1L).paragraphs.isEmpty());
    }

    /**
     * Collects the listener callbacks on blocking queues, so the test thread can wait with a
     * timeout for events that may arrive on other threads.
     */
    static final class Recorder implements TranscriptListener {
        final BlockingQueue<StreamingTranscript> finals = new LinkedBlockingQueue<>();
        final BlockingQueue<StreamingTranscript> partials = new LinkedBlockingQueue<>();
        final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();

        public void onPartial(StreamingTranscript partial) { partials.add(partial); }
        public void onFinal(StreamingTranscript finalEvent) { finals.add(finalEvent); }
        /**
         * The channel argument is dropped, and only the error is kept.
         */
        public void onError(int channel, Throwable error) { errors.add(error); }
    }

    /** Each live client sends WAV slices per channel and gets partial and final transcripts back. */
    @Test
    void liveClientsDeliverPartialAndFinalTranscripts() throws Exception {
        // All three live providers run against the same WebSocket base URL and must meet the same
        // assertions.
        for (String type : List.of(AiProviders.DEEPGRAM, AiProviders.ELEVENLABS, AiProviders.VLLM_REALTIME)) {
            host.configure(type, stt.wsBaseUrl(), KEY, "model-x");
            Recorder listener = new Recorder();
            try (SttClient client = host.bean(TranscriberFactory.class).createDefaultLiveTranscriber()) {
                // Two channels are opened, matching the channel indexes 0 and 1 used by the sends
                // below.
                client.start(2, listener);
                client.send(0, wav(1, 16, 0.5, 1));
                // The different lengths make the two finals distinguishable by their text.
                client.send(1, wav(1, 16, 0.25, 1));
                // Finals may arrive in either order, so they are paired by channel below. Each
                // poll waits at most five seconds.
                StreamingTranscript one = listener.finals.poll(5, TimeUnit.SECONDS);
                StreamingTranscript two = listener.finals.poll(5, TimeUnit.SECONDS);
                // poll returns null on timeout, so a missing second final fails here with the
                // provider type as the message.
                assertNotNull(two, type);
                assertEquals(List.of("heard 0.50 seconds", "heard 0.25 seconds"),
                        (one.channel == 0 ? List.of(one, two) : List.of(two, one)).stream().map(t -> t.text).toList(), type);
                // allMatch is also true on an empty queue, so the next line requires at least one
                // partial.
                assertTrue(listener.partials.stream().allMatch(p -> !p.isFinal && p.text.startsWith("hearing")), type);
                assertFalse(listener.partials.isEmpty(), type);
            }
        }
    }

    /** A handshake rejected with 401 ends in onError with the status, an alert, and no reconnect. */
    @Test
    void rejectedHandshakeIsNotRetried() throws Exception {
        host.configure(AiProviders.DEEPGRAM, stt.wsBaseUrl(), "expired-key", "nova-3");
        // Counters are taken first because the server and host are shared with earlier tests.
        int handshakes = stt.handshakes.size();
        int reports = host.reports.events.size();
        Recorder listener = new Recorder();
        try (SttClient client = host.bean(TranscriberFactory.class).createDefaultLiveTranscriber()) {
            client.start(1, listener);
            Throwable error = listener.errors.poll(5, TimeUnit.SECONDS);
            // The error is a TranscriptionException carrying the HTTP status of the rejected
            // handshake.
            assertEquals(401, ((TranscriptionException) error).getStatusCode());
            Thread.sleep(1500); // the first reconnect would come after 1 s
            // Exactly one more handshake means no reconnect was attempted.
            assertEquals(handshakes + 1, stt.handshakes.size());
            // A single report is added for the rejection.
            assertEquals(reports + 1, host.reports.events.size());
        }
    }

    /** The repository inserts, then updates the same row on PostgreSQL; voicemail rows are kept apart. */
    @Test
    void repositoryUpsertsFindsAndUpdatesRows() throws Exception {
        // Creates the table before any repository call.
        host.bean(TranscriptionTableInitializer.class).createTable();
        TranscriptionRepository repository = host.bean(TranscriptionRepository.class);
        // nanoTime makes a call id unlikely to match rows left by earlier runs.
        long callId = System.nanoTime();
        long start = System.currentTimeMillis();
        BaseTranscription base = new OpenAIWhisperMapper().convert(new OpenAIWhisperTranscription("Hallo", null), start);

        repository.upsertByStartTime(new OpenAIWhisperTranscription("Hallo", null), "openai-whisper", base, start, callId, false);
        // The same BaseTranscription object is changed before the second upsert.
        base.paragraphs.get(0).text = "Hallo Welt";
        // Same start time and call id, so the existing row is updated and its service and text
        // change instead of a second row appearing.
        repository.upsertByStartTime(new OpenAIWhisperTranscription("Hallo Welt", null), "deepgram", base, start, callId, false);

        assertEquals("deepgram", repository.findByCallId(callId, false).orElseThrow().getTranscriptionService());
        assertEquals("Hallo Welt", repository.findBaseTranscription(callId, false).orElseThrow().paragraphs.get(0).text);
        // No row exists yet under the other flag value for this call.
        assertTrue(repository.findByCallId(callId, true).isEmpty());
        // With no summary stored yet, the row is among those waiting for a summary.
        assertTrue(repository.findWithoutSummary().stream().anyMatch(r -> r.getCallId() == callId));

        TranscriptionSummary summary = new TranscriptionSummary();
        summary.brief = "Kunde ruft wegen Rechnung an";
        // Stored on the row with the false flag, then read back singly and through a list of call
        // ids.
        repository.updateSummary(summary, callId, false);
        assertEquals(summary.brief, repository.findSummary(callId, false).orElseThrow().brief);
        assertEquals(summary.brief, repository.findSummariesByCallIds(List.of(callId), false).get(callId).brief);

        // A row stored by channel name waits unassigned until it is linked to its call.
        String channel = "SIP/1001-" + callId;
        // Stored with the flag true and no call id, under a channel name made unique with callId.
        repository.upsertByChannelName(new OpenAIWhisperTranscription("Hi", null), "openai-whisper", base, start, channel, true);
        TranscriptionRecord unassigned = repository.findUnassigned().stream()
                .filter(r -> channel.equals(r.getRecordingChannelName())).findFirst().orElseThrow();
        unassigned.setCallId(callId);
        // After updateCallId, the row is found by call id with the flag set.
        repository.updateCallId(unassigned);
        assertTrue(repository.findByCallId(callId, true).isPresent());
        // Deletes rows for the call; the next line confirms the row with the false flag is gone.
        repository.deleteByCallId(callId);
        assertTrue(repository.findByCallId(callId, false).isEmpty());
    }
}
