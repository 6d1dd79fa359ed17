/*
 * Streams call audio to a vLLM realtime transcription server, one websocket per channel, and turns
 * its JSON events into partial and final transcripts. It fills in the streaming client's hooks:
 * buildRequest makes the handshake request, sendAudio takes each WAV slice, and handleMessage
 * takes each text frame. Two maps are shared across calls. The set of started sockets makes
 * session setup happen once per socket. The per-channel buffer grows with delta texts until a done
 * event clears it.
 */
package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.WebSocket;

import org.apache.commons.lang3.StringUtils;

/**
 * vLLM realtime transcription: one {@code /v1/realtime} websocket per channel. The first audio on
 * a socket is preceded by session.update (model) and input_audio_buffer.commit (start); audio goes
 * as base64 PCM16 appends; transcription.delta texts are partials, transcription.done the final.
 */
public class VllmRealtimeClient extends AbstractStreamingSttClient {

    private final String baseUrl;
    private final String apiKey;
    private final String modelId;
    private final Map<String, Object> params;
    /** Sockets whose session was already set up. */
    private final Set<WebSocket> startedSockets = ConcurrentHashMap.newKeySet();
    /** Text of the running utterance per channel. */
    private final Map<Integer, StringBuilder> pending = new ConcurrentHashMap<>();

    public VllmRealtimeClient(ModuleLogger logger, String baseUrl, String apiKey, String modelId,
                              Map<String, Object> params) {
        super(logger);
        this.baseUrl = TranscriberHttp.baseUrl(baseUrl, "");
        this.apiKey = apiKey;
        this.modelId = modelId;
        this.params = params;
    }

    @Override
    protected Request buildRequest(int channel) throws TranscriptionException {
        if (StringUtils.isBlank(baseUrl)) {
            throw new TranscriptionException("No base URL configured for the vLLM realtime credential");
        }
        // A base ending in /v1 gets only /realtime appended, and any other base gets /v1/realtime,
        // so both forms reach the same path.
        String url = baseUrl.endsWith("/v1") ? baseUrl + "/realtime" : baseUrl + "/v1/realtime";
        Request.Builder request = new Request.Builder().url(url);
        // The Authorization header is sent only when a key is set; with a blank key the socket
        // opens without one.
        if (StringUtils.isNotBlank(apiKey)) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        return request.build();
    }

    @Override
    protected void sendAudio(WebSocket ws, byte[] wavBytes) {
        // Set.add returns true only the first time a socket is seen, even across threads. This
        // sends session.update and the commit exactly once per socket, before its first append.
        if (startedSockets.add(ws)) {
            ObjectNode session = JsonUtils.getMapper().createObjectNode();
            session.put("type", "session.update");
            session.put("model", modelId);
            if (params != null) {
                // Each extra parameter becomes a top-level field of session.update, converted by
                // the mapper. A key named type or model overwrites the value set above.
                params.forEach((key, value) -> session.set(key, JsonUtils.getMapper().valueToTree(value)));
            }
            ws.send(session.toString());
            ws.send("{\"type\":\"input_audio_buffer.commit\"}");
        }
        ObjectNode append = JsonUtils.getMapper().createObjectNode();
        append.put("type", "input_audio_buffer.append");
        // Only the samples are sent. WavSlice drops the WAV header, or passes the bytes through
        // unchanged when they are not a readable WAV; the sample rate is not forwarded.
        append.put("audio", Base64.getEncoder().encodeToString(WavSlice.of(wavBytes).pcm));
        ws.send(append.toString());
    }

    @Override
    protected void handleMessage(int channel, String text) throws Exception {
        JsonNode message = JsonUtils.getMapper().readTree(text);
        // The buffer is keyed by channel, not by socket, and is created on a channel's first
        // message of any type.
        StringBuilder utterance = pending.computeIfAbsent(channel, c -> new StringBuilder());
        switch (message.path("type").asText("")) {
            case "transcription.delta" -> {
                // Deltas accumulate, so every partial carries the whole utterance so far: deltas
                // "Hel" then "lo" emit "Hel" then "Hello".
                utterance.append(message.path("delta").asText(""));
                emitPartial(channel, utterance.toString(), 0, 0, 0);
            }
            case "transcription.done" -> {
                // The final text comes from the done event itself, not from the collected deltas.
                // Clearing the buffer starts the next utterance empty.
                utterance.setLength(0);
                emitFinal(channel, message.path("text").asText(""), 0, 0, 0);
            }
            // Errors are only logged with the raw frame and the stream goes on; other event types
            // are ignored.
            case "error" -> logger.warn("[streaming-stt] vLLM channel " + channel + ": " + text);
            default -> {
            }
        }
    }

    @Override
    public String getName() {
        return AiProviders.VLLM_REALTIME;
    }
}
