/*
 * Transcribes one channel file per call by posting it as a multipart form and reading the text
 * field from the JSON answer; transcribeChannels then serializes the two channel texts as the
 * payload. Endpoint, key, model and extra form params come from the constructor, while the label
 * and provider name are overridable, so a subclass can reuse the same flow against another
 * service.
 */
package de.zendalio;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

/**
 * OpenAI Whisper (or a compatible endpoint): each channel file goes separately to
 * {@code POST {base}/audio/transcriptions}; the two texts form the payload
 * (OpenAIWhisperTranscription).
 */
public class OpenAiWhisperTranscriber extends AbstractTranscriber {

    static final String DEFAULT_MODEL = "whisper-1";

    private final String baseUrl;
    private final String apiKey;
    private final String modelId;
    private final Map<String, Object> params;

    public OpenAiWhisperTranscriber(ModuleLogger logger, String baseUrl, String apiKey, String modelId,
                                    Map<String, Object> params) {
        super(logger);
        // The empty fallback turns a blank URL into "", and trailing slashes are stripped, so a
        // base ending in "/v1/" yields ".../v1/audio/transcriptions" without a double slash.
        this.baseUrl = TranscriberHttp.baseUrl(baseUrl, "");
        this.apiKey = apiKey;
        // A null or blank model id falls back to whisper-1.
        this.modelId = StringUtils.defaultIfBlank(modelId, DEFAULT_MODEL);
        this.params = params;
    }

    @Override
    protected boolean supportsStereoInput() {
        return false;
    }

    /** The text Whisper heard in one channel file. */
    @Override
    protected String transcribeFile(Path channelFile) {
        // The file goes under "file" and each non-blank param becomes a text field; model and
        // response_format are added after them.
        MultipartBody.Builder form = TranscriberHttp.form("file", channelFile, params)
                .addFormDataPart("model", modelId)
                .addFormDataPart("response_format", "json");
        Request.Builder request = new Request.Builder().url(baseUrl + "/audio/transcriptions").post(form.build());
        // The Authorization header is sent only when a key is set, so a keyless endpoint gets no
        // header.
        if (StringUtils.isNotBlank(apiKey)) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        // A non-2xx answer throws HttpStatusException, and a transport failure throws
        // UncheckedIOException.
        String body = TranscriberHttp.execute(httpClient, request.build(), providerLabel());
        try {
            // A missing or null text field gives an empty string instead of failing.
            return JsonUtils.getMapper().readTree(body).path("text").asText("");
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Unreadable " + providerLabel() + " answer", e);
        }
    }

    @Override
    protected String transcribeChannels(String left, String right) {
        return toJson(new OpenAIWhisperTranscription(left, right));
    }

    /**
     * Static and taking the payload interface, so a subclass can serialize its own payload type
     * the same way.
     */
    static String toJson(TranscriptionPayload payload) {
        try {
            return JsonUtils.getMapper().writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Cannot serialize transcription", e);
        }
    }

    String providerLabel() {
        return "OpenAI Whisper";
    }

    @Override
    public String getName() {
        return AiProviders.OPENAI_WHISPER;
    }

    @Override
    public String getModelName() {
        return modelId;
    }
}
