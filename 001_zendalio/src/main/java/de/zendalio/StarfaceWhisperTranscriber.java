package de.zendalio;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Transcription by the host's own Whisper service, which the host serves locally with the Whisper
 * transcription protocol; its credential carries neither URL nor key. Per channel, like
 * OpenAiWhisperTranscriber; the payload is StarfaceWhisperTranscription.
 */
public class StarfaceWhisperTranscriber extends OpenAiWhisperTranscriber {

    /** System property with the host's Whisper base URL. */
    static final String HOST_WHISPER_URL_PROPERTY = "host.whisper.url";
    static final String DEFAULT_HOST_WHISPER_URL = "http://127.0.0.1:8090/v1";

    public StarfaceWhisperTranscriber(ModuleLogger logger, String language, String modelId) {
        super(logger, System.getProperty(HOST_WHISPER_URL_PROPERTY, DEFAULT_HOST_WHISPER_URL), "", modelId,
                languageParams(language));
    }

    private static Map<String, Object> languageParams(String language) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(language)) {
            params.put("language", language);
        }
        return params;
    }

    @Override
    protected String transcribeChannels(String left, String right) {
        return toJson(new StarfaceWhisperTranscription(left, right));
    }

    @Override
    String providerLabel() {
        return "STARFACE Whisper";
    }

    @Override
    public String getName() {
        return AiProviders.STARFACE_WHISPER;
    }
}
