package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.WebSocket;

import okio.ByteString;

import org.apache.commons.lang3.StringUtils;

/**
 * Deepgram live transcription: one {@code /v1/listen} websocket per channel carrying 16-bit PCM;
 * "Results" messages come back as partials (interim) and finals.
 */
public class DeepgramStreamClient extends AbstractStreamingSttClient {

    private final String baseUrl;
    private final String apiKey;
    private final String modelId;
    private final Map<String, Object> params;

    public DeepgramStreamClient(ModuleLogger logger, String baseUrl, String apiKey, String modelId,
                                Map<String, Object> params) {
        super(logger);
        this.baseUrl = TranscriberHttp.baseUrl(baseUrl, DeepgramTranscriber.DEFAULT_BASE_URL);
        this.apiKey = apiKey;
        this.modelId = modelId;
        this.params = params;
    }

    @Override
    protected Request buildRequest(int channel) {
        // Defaults for mono 16 kHz PCM with interim results; the profile params override them.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("encoding", "linear16");
        query.put("sample_rate", 16000);
        query.put("channels", 1);
        query.put("interim_results", true);
        if (StringUtils.isNotBlank(modelId)) {
            query.put("model", modelId);
        }
        if (params != null) {
            query.putAll(params);
        }
        HttpUrl.Builder url = HttpUrl.get(baseUrl + "/v1/listen").newBuilder();
        query.forEach((key, value) -> url.addQueryParameter(key, String.valueOf(value)));
        Request.Builder request = new Request.Builder().url(url.build());
        if (StringUtils.isNotBlank(apiKey)) {
            request.header("Authorization", "Token " + apiKey);
        }
        return request.build();
    }

    @Override
    protected void sendAudio(WebSocket ws, byte[] wavBytes) {
        ws.send(ByteString.of(WavSlice.of(wavBytes).pcm));
    }

    @Override
    protected void handleMessage(int channel, String text) throws Exception {
        JsonNode message = JsonUtils.getMapper().readTree(text);
        if (!"Results".equals(message.path("type").asText())) {
            return;
        }
        JsonNode alternative = message.path("channel").path("alternatives").path(0);
        double start = message.path("start").asDouble();
        double end = start + message.path("duration").asDouble();
        String transcript = alternative.path("transcript").asText("");
        double confidence = alternative.path("confidence").asDouble();
        if (message.path("is_final").asBoolean()) {
            emitFinal(channel, transcript, start, end, confidence);
        } else {
            emitPartial(channel, transcript, start, end, confidence);
        }
    }

    /** Asks Deepgram to flush what it still holds before the socket closes. */
    @Override
    protected void closeSocket(WebSocket ws) {
        ws.send("{\"type\":\"CloseStream\"}");
        super.closeSocket(ws);
    }

    @Override
    public String getName() {
        return AiProviders.DEEPGRAM;
    }
}
