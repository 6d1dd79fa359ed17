package de.zendalio;

import java.nio.file.Path;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

/**
 * A self-hosted WhisperX ASR web service: the (merged stereo) WAV goes as multipart field
 * {@code audio_file} to {@code POST /asr}; the payload is its JSON (WhisperXResponse). Port 443 is
 * spoken to over HTTPS, any other port over plain HTTP.
 */
public class WhisperXClient extends AbstractTranscriber {

    private final String hostname;
    private final int port;
    private final String language;

    public WhisperXClient(ModuleLogger logger, String hostname, int port, String language) {
        super(logger);
        this.hostname = hostname;
        this.port = port;
        this.language = language;
    }

    @Override
    protected boolean supportsStereoInput() {
        return true;
    }

    @Override
    protected String transcribeFile(Path channelFile) {
        HttpUrl.Builder url = new HttpUrl.Builder().scheme(port == 443 ? "https" : "http").host(hostname).port(port)
                .addPathSegment("asr")
                .addQueryParameter("task", "transcribe")
                .addQueryParameter("output", "json")
                .addQueryParameter("encode", "true")
                .addQueryParameter("word_timestamps", "true");
        if (StringUtils.isNotBlank(language)) {
            url.addQueryParameter("language", language);
        }
        Request request = new Request.Builder().url(url.build())
                .post(TranscriberHttp.form("audio_file", channelFile, null).build())
                .build();
        return TranscriberHttp.execute(httpClient, request, "WhisperX");
    }

    /** Not reached: both channels travel in one stereo file. */
    @Override
    protected String transcribeChannels(String left, String right) {
        return left;
    }

    @Override
    public String getName() {
        return AiProviders.WHISPERX;
    }
}
