package de.zendalio;

import java.nio.file.Path;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Deepgram pre-recorded transcription: the (merged stereo) WAV goes to {@code POST {base}/v1/listen}
 * with the profile params as query parameters; the payload is Deepgram's JSON (DeepgramResponse).
 */
public class DeepgramTranscriber extends AbstractTranscriber {

    static final String DEFAULT_BASE_URL = "https://api.eu.deepgram.com";

    private final String baseUrl;
    private final String apiKey;
    private final String modelId;
    private final Map<String, Object> params;

    public DeepgramTranscriber(ModuleLogger logger, String baseUrl, String apiKey, String modelId,
                               Map<String, Object> params) {
        super(logger);
        this.baseUrl = TranscriberHttp.baseUrl(baseUrl, DEFAULT_BASE_URL);
        this.apiKey = apiKey;
        this.modelId = modelId;
        this.params = params;
    }

    @Override
    protected boolean supportsStereoInput() {
        return true;
    }

    @Override
    protected String transcribeFile(Path channelFile) {
        HttpUrl.Builder url = HttpUrl.get(baseUrl + "/v1/listen").newBuilder();
        if (StringUtils.isNotBlank(modelId)) {
            url.addQueryParameter("model", modelId);
        }
        // One channel per call side and paragraphs, which DeepgramMapper reads; params may override.
        if (params == null || !params.containsKey("multichannel")) {
            url.addQueryParameter("multichannel", "true");
        }
        if (params == null || !params.containsKey("paragraphs")) {
            url.addQueryParameter("paragraphs", "true");
        }
        if (params != null) {
            params.forEach((key, value) -> url.addQueryParameter(key, String.valueOf(value)));
        }
        Request.Builder request = new Request.Builder().url(url.build())
                .post(RequestBody.create(channelFile.toFile(), TranscriberHttp.WAV));
        if (StringUtils.isNotBlank(apiKey)) {
            request.header("Authorization", "Token " + apiKey);
        }
        return TranscriberHttp.execute(httpClient, request.build(), "Deepgram");
    }

    /** Not reached: both channels travel in one stereo file. */
    @Override
    protected String transcribeChannels(String left, String right) {
        return left;
    }

    @Override
    public String getName() {
        return AiProviders.DEEPGRAM;
    }

    @Override
    public String getModelName() {
        return modelId;
    }
}
