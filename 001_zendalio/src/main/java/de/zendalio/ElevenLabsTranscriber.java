package de.zendalio;

import java.nio.file.Path;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

/**
 * ElevenLabs speech-to-text: the (merged stereo) WAV goes as multipart form to
 * {@code POST {base}/v1/speech-to-text}, one transcript per channel; the payload is ElevenLabs'
 * JSON (ElevenLabsResponse).
 */
public class ElevenLabsTranscriber extends AbstractTranscriber {

    static final String DEFAULT_BASE_URL = "https://api.elevenlabs.io";
    static final String DEFAULT_MODEL = "scribe_v1";

    private final String baseUrl;
    private final String apiKey;
    private final String modelId;
    private final Map<String, Object> params;

    public ElevenLabsTranscriber(ModuleLogger logger, String baseUrl, String apiKey, String modelId,
                                 Map<String, Object> params) {
        super(logger);
        this.baseUrl = TranscriberHttp.baseUrl(baseUrl, DEFAULT_BASE_URL);
        this.apiKey = apiKey;
        this.modelId = StringUtils.defaultIfBlank(modelId, DEFAULT_MODEL);
        this.params = params;
    }

    @Override
    protected boolean supportsStereoInput() {
        return true;
    }

    @Override
    protected String transcribeFile(Path channelFile) {
        MultipartBody.Builder form = TranscriberHttp.form("file", channelFile, params)
                .addFormDataPart("model_id", modelId);
        if (params == null || !params.containsKey("use_multi_channel")) {
            form.addFormDataPart("use_multi_channel", "true");
        }
        Request.Builder request = new Request.Builder().url(baseUrl + "/v1/speech-to-text").post(form.build());
        if (StringUtils.isNotBlank(apiKey)) {
            request.header("xi-api-key", apiKey);
        }
        return TranscriberHttp.execute(httpClient, request.build(), "ElevenLabs");
    }

    /** Not reached: both channels travel in one stereo file. */
    @Override
    protected String transcribeChannels(String left, String right) {
        return left;
    }

    @Override
    public String getName() {
        return AiProviders.ELEVENLABS;
    }

    @Override
    public String getModelName() {
        return modelId;
    }
}
