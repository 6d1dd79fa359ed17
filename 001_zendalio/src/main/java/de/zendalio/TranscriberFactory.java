/*
 * Resolves a transcription profile by name, or the default profile when the name is null, then
 * looks up its credential and switches on the credential's provider type. The result is either a
 * file Transcriber or a streaming SttClient. When an alert service is present, failures are routed
 * to a consumer it supplies for that credential and feature. File transcribers get this through
 * ErrorReportingTranscriber and streaming clients through ErrorHandlingSttClient. Unknown
 * providers, and providers that lack the requested mode, raise TranscriptionException.
 */
package de.zendalio;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds {@link Transcriber} instances from the provider of a transcription AI profile.
 */
@Component
public class TranscriberFactory {
    /**
     * These strings are matched against the credential's providerType here and in
     * TranscriptionModelCatalog. "vllm-realtime" is written as a literal in each of those
     * switches.
     */
    public static final String PROVIDER_DEEPGRAM = "deepgram";
    public static final String PROVIDER_STARFACE_WHISPER = "starface-whisper";
    public static final String PROVIDER_OPENAI_WHISPER = "openai-whisper";
    public static final String PROVIDER_WHISPERX = "whisperx";
    public static final String PROVIDER_ELEVENLABS = "elevenlabs";

    /**
     * This port is used for WhisperX when its base URL names no port.
     */
    private static final int DEFAULT_PORT = 443;

    private final AiConfigService profileResolver;
    private final ModuleLogger logger;
    /**
     * This field is checked for null before any wrapping, so with no alert service the bare
     * transcriber or client is returned.
     */
    private final ProviderAlertService errorHandlerFactory;

    @Autowired
    public TranscriberFactory(
            AiConfigService profileResolver,
            ModuleLogger logger,
            ProviderAlertService errorHandlerFactory
    ) {
        this.profileResolver = profileResolver;
        this.logger = logger;
        this.errorHandlerFactory = errorHandlerFactory;
    }

    /**
     * Constructor for direct usage outside Spring.
     */
    public TranscriberFactory(ModuleEnvironment environment) {
        // This path builds its own alert service, so a transcriber built here is always wrapped
        // when reporting is requested.
        this.profileResolver = new AiConfigService(environment);
        this.logger = environment.getLogger();
        this.errorHandlerFactory = new ProviderAlertService(environment);
    }

    public Transcriber createTranscriber(String name) throws TranscriptionException {
        return createWrappedTranscriber(name, true);
    }

    /**
     * Creates a transcriber for the default transcription profile.
     */
    public Transcriber createDefaultTranscriber() throws TranscriptionException {
        return createWrappedTranscriber(null, true);
    }

    /**
     * Creates a transcriber for the default transcription profile without an error reporter.
     */
    public Transcriber createDefaultUnwrappedTranscriber() throws TranscriptionException {
        return createWrappedTranscriber(null, false);
    }

    private Transcriber createWrappedTranscriber(String name, boolean withErrorReporting) throws TranscriptionException {
        // The provider type comes from the credential, not the profile, so two profiles sharing
        // one credential always get the same provider.
        AiProfile profile = profileResolver.getTranscriptionProfile(name);
        AiCredential credential = profileResolver.credentialFor(profile);
        Transcriber transcriber = buildTranscriber(profile, credential);
        // Reporting is skipped when the caller asks for the unwrapped variant or when no alert
        // service is present.
        return withErrorReporting && errorHandlerFactory != null
                ? new ErrorReportingTranscriber(
                        transcriber,
                        errorHandlerFactory.consumerFor(credential, ServiceFeature.TRANSCRIPTION))
                : transcriber;
    }

    /**
     * Creates a live (streaming) speech-to-text client for the supplied profile name.
     * Only providers supporting realtime streaming (Deepgram, ElevenLabs, vLLM realtime) are supported;
     * others throw a {@link TranscriptionException}.
     *
     * @param transcriptionProfile the profile name, or null for the default transcription profile
     * @return a configured {@link SttClient}
     */
    public SttClient createLiveTranscriber(String transcriptionProfile) throws TranscriptionException {
        AiProfile profile = profileResolver.getTranscriptionProfile(transcriptionProfile);
        AiCredential credential = profileResolver.credentialFor(profile);
        String provider = credential.providerType;

        // defaultString turns a null provider into "", which falls to the default branch; the
        // message then shows "null".
        AbstractStreamingSttClient client = switch (StringUtils.defaultString(provider)) {
            case PROVIDER_DEEPGRAM -> new DeepgramStreamClient(
                    logger, credential.baseUrl, credential.apiKey, profile.modelId, profile.params);
            case PROVIDER_ELEVENLABS -> new ElevenLabsStreamClient(
                    logger, credential.baseUrl, credential.apiKey, profile.modelId, profile.params);
            // vllm-realtime exists only here: buildTranscriber rejects it for file transcription.
            case "vllm-realtime" -> new VllmRealtimeClient(
                    logger, credential.baseUrl, credential.apiKey, profile.modelId, profile.params);
            default -> throw new TranscriptionException("Transcription provider '" + provider
                    + "' does not support realtime streaming");
        };
        // Streaming failures are reported under LIVE_TRANSCRIPTION, kept apart from the
        // TRANSCRIPTION feature used for file transcribers.
        return errorHandlerFactory == null
                ? client
                : new ErrorHandlingSttClient(client,
                        errorHandlerFactory.consumerFor(credential, ServiceFeature.LIVE_TRANSCRIPTION));
    }

    /**
     * Creates a live transcriber for the default transcription profile.
     */
    public SttClient createDefaultLiveTranscriber() throws TranscriptionException {
        return createLiveTranscriber(null);
    }

    private Transcriber buildTranscriber(AiProfile profile, AiCredential credential) throws TranscriptionException {
        String provider = credential.providerType;
        // The language parameter is passed only to the Starface Whisper and WhisperX builders; it
        // is "" when absent.
        String language = getParam(profile, "language");

        return switch (StringUtils.defaultString(provider)) {
            case PROVIDER_DEEPGRAM -> new DeepgramTranscriber(
                    logger, credential.baseUrl, credential.apiKey, profile.modelId, profile.params);
            // Starface Whisper receives no base URL or API key from the credential.
            case PROVIDER_STARFACE_WHISPER -> new StarfaceWhisperTranscriber(
                    logger, language, profile.modelId);
            case PROVIDER_OPENAI_WHISPER -> buildOpenAiWhisperTranscriber(profile, credential);
            case PROVIDER_WHISPERX -> buildWhisperXTranscriber(credential, language);
            case PROVIDER_ELEVENLABS -> new ElevenLabsTranscriber(
                    logger, credential.baseUrl, credential.apiKey, profile.modelId, profile.params);
            case "vllm-realtime" -> throw new TranscriptionException(
                    "vLLM realtime profiles support live transcription only, not file transcription: "
                            + profile.name);
            default -> throw new TranscriptionException("Unsupported transcription provider: " + provider);
        };
    }

    private Transcriber buildOpenAiWhisperTranscriber(AiProfile profile, AiCredential credential)
            throws TranscriptionException {
        // Unlike Deepgram and ElevenLabs, a blank base URL is rejected here before construction.
        if (StringUtils.isBlank(credential.baseUrl)) {
            throw new TranscriptionException("OpenAI Whisper credential '" + credential.name
                    + "' is missing the base URL");
        }
        return new OpenAiWhisperTranscriber(
                logger, credential.baseUrl, credential.apiKey, profile.modelId, profile.params);
    }

    private Transcriber buildWhisperXTranscriber(AiCredential credential, String language)
            throws TranscriptionException {
        // A null base URL becomes "" and is trimmed, so a whitespace-only value also fails the
        // check below.
        String host = StringUtils.defaultString(credential.baseUrl).trim();
        if (host.isEmpty()) {
            throw new TranscriptionException("WhisperX credential '" + credential.name
                    + "' is missing the host (base URL)");
        }
        String uriText = host.contains("://") ? host : "https://" + host;
        try {
            URI uri = new URI(uriText);
            String hostname = uri.getHost();
            // Text that parses as a URI but has no usable server authority, such as a bare path,
            // gives a null host.
            if (StringUtils.isBlank(hostname)) {
                throw new TranscriptionException("WhisperX base URL has no host: " + host);
            }
            int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
            return new WhisperXClient(logger, hostname, port, language);
        } catch (URISyntaxException ex) {
            throw new TranscriptionException("Invalid WhisperX base URL: " + host);
        }
    }

    /**
     * This follows the same trimming rule as ParamValues.getString, but also tolerates a null
     * params map.
     */
    private static String getParam(AiProfile profile, String key) {
        Object value = profile.params == null ? null : profile.params.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }
}
