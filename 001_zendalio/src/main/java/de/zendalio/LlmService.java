package de.zendalio;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provider-agnostic entry point for LLM access. Selects the {@link CompletionService} matching the
 * requested profile's credential provider, so callers do not branch on provider type.
 */
@Service
public class LlmService {

    private final AiConfigService configService;
    private final ProviderAlertService reporter;

    /**
     * Constructor used for Spring injection. The other constructor builds both collaborators
     * itself from ModuleEnvironment.
     */
    @Autowired
    public LlmService(AiConfigService configService, ProviderAlertService reporter) {
        this.configService = configService;
        this.reporter = reporter;
    }

    /**
     * On this path the reporter is never null, so sessions opened here always report provider
     * errors.
     */
    public LlmService(ModuleEnvironment services) {
        this.configService = new AiConfigService(services);
        this.reporter = new ProviderAlertService(services);
    }

    /** Opens a completion session with error reporting on the given chat profile. */
    public CompletionService openSession(String profileId) throws TranscriptionException {
        AiProfile profile = configService.getChatProfile(profileId);
        // True means chat failures on regular sessions are passed to the alert reporter.
        return createSession(profile, configService.credentialFor(profile), true);
    }

    /** Opens a session on the default chat profile. */
    public CompletionService openDefaultSession() throws TranscriptionException {
        // A null id leaves the choice of profile to getChatProfile, which this method's contract
        // treats as the default.
        return openSession(null);
    }

    /** Lists the models available on the given credential. */
    public List<String> listModels(String credentialId) throws TranscriptionException {
        // A null credential from the lookup ends in createProvider's "No AI credential available"
        // exception.
        return createProvider(configService.credentialById(credentialId)).listModels();
    }

    /**
     * Lists models using a credential given by value. The key is not stored.
     */
    public List<String> listModels(AiCredential credential) throws TranscriptionException {
        return createProvider(credential).listModels();
    }

    /**
     * Sends the smallest possible request ("reply with OK") through the given chat profile using
     * the regular request path (same provider client, same request builder). Never stores
     * anything; returns an ok/failed result instead of throwing.
     */
    public ConnectionTestResult testConnection(String chatProfileId) {
        long startedMs = System.currentTimeMillis();
        // Declared outside the try so the catch can name the model. It stays null when the profile
        // lookup itself fails.
        String model = null;
        try {
            AiProfile profile = configService.getChatProfile(chatProfileId);
            model = profile.modelId;
            if (StringUtils.isBlank(model)) {
                // Fails before any request is sent, so the latency is 0.
                return ConnectionTestResult.failed(0L, null, "No model configured in profile '" + profile.name + "'");
            }
            // False means a failed test comes back as a result and raises no provider alert.
            CompletionService session = createSession(profile, configService.credentialFor(profile), false);
            Optional<ToolCallBatch> answer = session.complete(
                    List.of(ChatMessage.userMessage("Reply with the single word: OK")), false, null);
            long latencyMs = System.currentTimeMillis() - startedMs;
            // Blank or missing content counts as a failure. Answer text is trimmed and cut to at
            // most 200 characters, with "..." inside that limit.
            return answer.map(ToolCallBatch::getContent)
                    .filter(StringUtils::isNotBlank)
                    .map(text -> ConnectionTestResult.ok(latencyMs, profile.modelId, StringUtils.abbreviate(text.trim(), 200)))
                    .orElseGet(() -> ConnectionTestResult.failed(latencyMs, profile.modelId, "Provider returned an empty answer"));
        } catch (TranscriptionException error) {
            return ConnectionTestResult.failed(System.currentTimeMillis() - startedMs, model, error.getMessage());
        }
    }

    private CompletionService createSession(AiProfile profile, AiCredential credential, boolean reportProviderErrors)
            throws TranscriptionException {
        LlmClient provider = createProvider(credential);
        // Wrapping happens before the client is handed to the session, so every chat call through
        // the session is reported.
        if (reportProviderErrors && reporter != null) {
            provider = new ErrorReportingClient(provider, reporter.consumerFor(credential, ServiceFeature.CHAT));
        }
        // The match is exact and case-sensitive. Any other value, including null, takes the
        // OpenAI-compatible path.
        if ("ollama".equals(credential.providerType)) {
            return new CompletionService(profile, provider, new OllamaRequestBuilder(), new OllamaResponseParser());
        }
        // "openai" and every unknown/OpenAI-compatible provider type use the OpenAI-compatible
        // builder; it carries its own guard against parameters the endpoint rejects (Anthropic).
        return new CompletionService(profile, provider, OpenAiRequestBuilder.forBaseUrl(credential.baseUrl), new OpenAiResponseParser());
    }

    /**
     * Uses the same provider-type switch as createSession. Both must stay in step, or client and
     * body format would belong to different wire formats.
     */
    private LlmClient createProvider(AiCredential credential) throws TranscriptionException {
        if (credential == null) {
            throw new TranscriptionException("No AI credential available");
        }
        if ("ollama".equals(credential.providerType)) {
            return new OllamaClient(credential.baseUrl);
        }
        return new OpenAiClient(credential.baseUrl, credential.apiKey);
    }
}
