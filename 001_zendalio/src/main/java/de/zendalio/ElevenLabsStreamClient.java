package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.apache.commons.lang3.StringUtils;

/**
 * ElevenLabs realtime speech-to-text: one {@code /v1/speech-to-text/realtime} websocket per
 * channel; audio goes as base64 PCM chunks, partial and committed transcripts come back.
 */
public class ElevenLabsStreamClient extends AbstractStreamingSttClient {

    static final String DEFAULT_MODEL = "scribe_v2_realtime";
    private static final int DEFAULT_SAMPLE_RATE = 16000;

    private final String baseUrl;
    private final String apiKey;
    private final String modelId;
    private final Map<String, Object> params;

    public ElevenLabsStreamClient(ModuleLogger logger, String baseUrl, String apiKey, String modelId,
                                  Map<String, Object> params) {
        super(logger);
        this.baseUrl = TranscriberHttp.baseUrl(baseUrl, ElevenLabsTranscriber.DEFAULT_BASE_URL);
        this.apiKey = apiKey;
        this.modelId = StringUtils.defaultIfBlank(modelId, DEFAULT_MODEL);
        this.params = params;
    }

    @Override
    protected Request buildRequest(int channel) {
        // Voice activity commits the transcript; the profile params override the defaults.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("model_id", modelId);
        query.put("audio_format", "pcm_" + DEFAULT_SAMPLE_RATE);
        query.put("commit_strategy", "vad");
        if (params != null) {
            query.putAll(params);
        }
        HttpUrl.Builder url = HttpUrl.get(baseUrl + "/v1/speech-to-text/realtime").newBuilder();
        query.forEach((key, value) -> url.addQueryParameter(key, String.valueOf(value)));
        Request.Builder request = new Request.Builder().url(url.build());
        if (StringUtils.isNotBlank(apiKey)) {
            request.header("xi-api-key", apiKey);
        }
        return request.build();
    }

    @Override
    protected void sendAudio(WebSocket ws, byte[] wavBytes) {
        WavSlice slice = WavSlice.of(wavBytes);
        ObjectNode chunk = JsonUtils.getMapper().createObjectNode();
        chunk.put("message_type", "input_audio_chunk");
        chunk.put("audio_base_64", Base64.getEncoder().encodeToString(slice.pcm));
        chunk.put("sample_rate", slice.sampleRate > 0 ? slice.sampleRate : DEFAULT_SAMPLE_RATE);
        ws.send(chunk.toString());
    }

    @Override
    protected void handleMessage(int channel, String text) throws Exception {
        JsonNode message = JsonUtils.getMapper().readTree(text);
        String type = message.path("message_type").asText("");
        String transcript = message.path("text").asText("");
        switch (type) {
            case "partial_transcript" -> emitPartial(channel, transcript, 0, 0, 0);
            case "committed_transcript" -> emitFinal(channel, transcript, 0, 0, 0);
            default -> {
                if (type.endsWith("error")) {
                    logger.warn("[streaming-stt] ElevenLabs channel " + channel + ": " + text);
                }
            }
        }
    }

    @Override
    public String getName() {
        return AiProviders.ELEVENLABS;
    }
}
