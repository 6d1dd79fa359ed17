package de.zendalio;

import de.zendalio.AiProviders.ProviderKind;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Lists, saves and resolves AI credentials and profiles. */
@Service
public class AiConfigService {

    private final ModuleLogger logger;
    private final AiConfigStore store;

    /**
     * The other constructor builds its own store from a ModuleEnvironment.
     */
    @Autowired
    public AiConfigService(ModuleLogger logger, AiConfigStore store) {
        this.logger = logger;
        this.store = store;
    }

    /** Builds the service and its store from the module environment. */
    public AiConfigService(ModuleEnvironment env) {
        this.logger = env.getLogger();
        this.store = new AiConfigStore(env);
    }

    /** The stored credentials as the UI sees them - fingerprint + masked hint, never the key material. */
    public List<AiCredentialView> listCredentials() {
        List<AiCredentialView> views = new ArrayList<>();
        for (AiCredential credential : store.listCredentials()) {
            views.add(toView(credential));
        }
        return views;
    }

    /**
     * Replaces the credential set. A credential carrying a {@code newApiKey} sets the key; one without
     * keeps the key already stored under the same id, so the UI may omit untouched keys.
     */
    public List<AiCredentialView> saveCredentials(List<AiCredentialView> incoming) {
        // Old credentials are indexed by id so that an incoming view without newApiKey can keep
        // its stored key.
        Map<String, AiCredential> existing = new LinkedHashMap<>();
        for (AiCredential credential : store.listCredentials()) {
            existing.put(credential.id, credential);
        }
        List<AiCredential> credentials = new ArrayList<>();
        for (AiCredentialView view : incoming) {
            AiCredential credential = new AiCredential();
            // A blank id counts as new. An id not in the store also ends up with an empty key
            // unless newApiKey is given.
            credential.id = StringUtils.isBlank(view.id) ? UUID.randomUUID().toString() : view.id;
            credential.name = StringUtils.defaultString(view.name);
            // Unknown or null provider types are coerced to openai-compatible rather than
            // rejected.
            credential.providerType = AiProviders.isKnownProvider(view.providerType) ? view.providerType
                    : AiProviders.OPENAI_COMPATIBLE;
            // Null becomes empty, then the value is trimmed and all trailing slashes are stripped:
            // " host/v1// " is stored as "host/v1".
            credential.baseUrl = StringUtils.stripEnd(StringUtils.defaultString(view.baseUrl).trim(), "/");
            if (StringUtils.isNotBlank(view.newApiKey)) {
                credential.apiKey = view.newApiKey.trim();
            } else {
                AiCredential previous = existing.get(credential.id);
                // With no previous entry under this id the key is an empty string, not null.
                credential.apiKey = previous == null ? "" : previous.apiKey;
            }
            credentials.add(credential);
        }
        // The whole list is overwritten, so credentials missing from incoming are dropped.
        // Profiles still pointing at them then fail in credentialFor.
        store.saveCredentials(credentials);
        return listCredentials();
    }

    public AiConfig getConfig() {
        AiConfig config = new AiConfig();
        config.profiles = store.listProfiles();
        config.defaultProfileId = store.getDefaultProfileId().orElse(null);
        config.defaultTranscriptionProfileId = store.getDefaultTranscriptionProfileId().orElse(null);
        config.defaultVoiceAgentProfileId = store.getDefaultVoiceAgentProfileId().orElse(null);
        config.defaultTtsProfileId = store.getDefaultTtsProfileId().orElse(null);
        return config;
    }

    /** Replaces the profile set and each default; an invalid default falls back to the first matching profile. */
    public AiConfig saveConfig(AiConfig config) {
        List<AiProfile> profiles = new ArrayList<>();
        // Profiles are normalized in place, so the caller's objects change too.
        for (AiProfile profile : config.profiles) {
            if (StringUtils.isBlank(profile.id)) {
                profile.id = UUID.randomUUID().toString();
            }
            if (profile.params == null) {
                profile.params = new LinkedHashMap<>();
            }
            if (StringUtils.isBlank(profile.toolMode)) {
                profile.toolMode = "AUTO";
            }
            if (profile.domains == null) {
                profile.domains = new ArrayList<>();
            }
            profile.additionalInstructions = StringUtils.defaultString(profile.additionalInstructions);
            profile.modelId = StringUtils.defaultString(profile.modelId).trim();
            profiles.add(profile);
        }
        store.saveProfiles(profiles);
        // Kinds come from the stored credentials. A profile whose credential is missing gets a
        // null type and so counts as chat.
        Map<String, String> providerTypesById = providerTypesById();
        // Each default is checked against its own kind. An invalid or blank one becomes the first
        // profile of that kind, or an empty value if there is none.
        store.setDefaultProfileId(resolveDefaultId(profiles, providerTypesById, config.defaultProfileId,
                AiProviders.ProviderKind.CHAT));
        store.setDefaultTranscriptionProfileId(resolveDefaultId(profiles, providerTypesById, config.defaultTranscriptionProfileId,
                AiProviders.ProviderKind.TRANSCRIPTION));
        store.setDefaultVoiceAgentProfileId(resolveDefaultId(profiles, providerTypesById, config.defaultVoiceAgentProfileId,
                AiProviders.ProviderKind.VOICE_AGENT));
        store.setDefaultTtsProfileId(resolveDefaultId(profiles, providerTypesById, config.defaultTtsProfileId,
                AiProviders.ProviderKind.TTS));
        return getConfig();
    }

    /**
     * Resolves a chat profile - the requested one if it exists, the chat default otherwise - else a
     * {@link TranscriptionException}.
     */
    public AiProfile getChatProfile(String requestedId) throws TranscriptionException {
        // A requested id wins whatever its kind, so a transcription profile id passed here is
        // returned as is.
        return resolveProfile(requestedId, ProviderKind.CHAT, store.getDefaultProfileId().orElse(null));
    }

    /**
     * Resolves a transcription profile: the requested one if it exists, the transcription default
     * otherwise - else a {@link TranscriptionException}.
     */
    public AiProfile getTranscriptionProfile(String requestedId) throws TranscriptionException {
        return resolveProfile(requestedId, ProviderKind.TRANSCRIPTION, store.getDefaultTranscriptionProfileId().orElse(null));
    }

    /**
     * Resolves a text-to-speech profile: the requested one if it exists, the TTS default otherwise -
     * else a {@link TranscriptionException} (mirrors {@link #getTranscriptionProfile(String)}).
     */
    public AiProfile getTtsProfile(String requestedId) throws TranscriptionException {
        return resolveProfile(requestedId, ProviderKind.TTS, store.getDefaultTtsProfileId().orElse(null));
    }

    /**
     * Resolves a profile by id, falling back to the given kind-default. A requested id resolves by id
     * alone, whatever kind the profile belongs to.
     */
    private AiProfile resolveProfile(String requestedId, ProviderKind kind, String fallbackDefaultId) throws TranscriptionException {
        List<AiProfile> profiles = store.listProfiles();
        if (StringUtils.isNotBlank(requestedId)) {
            Optional<AiProfile> requested = profiles.stream().filter(p -> requestedId.equals(p.id)).findFirst();
            if (requested.isPresent()) {
                return requested.get();
            }
            // An unknown requested id is only logged, not treated as an error. The call falls back
            // to the kind default.
            logger.warn("AI profile " + requestedId + " not found - falling back to default " + kind + " profile");
        }
        // Throws when no default is stored or the stored id no longer names a profile. Unlike
        // saveConfig, there is no first-of-kind fallback here.
        return profiles.stream().filter(p -> p.id.equals(fallbackDefaultId)).findFirst()
                .orElseThrow(() -> new TranscriptionException(
                        "No " + kind + " profile available (requested: " + requestedId + ", no default profile configured)"));
    }

    /** Keeps the requested default when it points at a profile of the right kind; falls back to the first profile of that kind, else null. */
    private String resolveDefaultId(List<AiProfile> profiles, Map<String, String> providerTypesById, String requestedId,
            ProviderKind kind) {
        boolean stillValid = StringUtils.isNotBlank(requestedId) && profiles.stream()
                .filter(p -> requestedId.equals(p.id))
                .anyMatch(p -> providerKindOf(p, providerTypesById) == kind);
        if (stillValid) {
            return requestedId;
        }
        // Example: with profiles [A chat, B tts], a chat default of B gives A. With no chat
        // profile at all, the result is null and is stored as empty.
        return profiles.stream()
                .filter(p -> providerKindOf(p, providerTypesById) == kind)
                .map(p -> p.id)
                .findFirst().orElse(null);
    }

    private ProviderKind providerKindOf(AiProfile profile, Map<String, String> providerTypesById) {
        // A null credentialId or a missing credential gives a null type, which kindOf counts as
        // chat.
        return AiProviders.kindOf(providerTypesById.get(profile.credentialId));
    }

    private Map<String, String> providerTypesById() {
        Map<String, String> providerTypesById = new LinkedHashMap<>();
        for (AiCredential credential : store.listCredentials()) {
            providerTypesById.put(credential.id, credential.providerType);
        }
        return providerTypesById;
    }

    /** The profile's credential; a profile pointing at a deleted credential is unusable. */
    public AiCredential credentialFor(AiProfile profile) throws TranscriptionException {
        // Credentials are read from the store on every call. Entries with a null id never match.
        return store.listCredentials().stream()
                .filter(c -> c.id != null && c.id.equals(profile.credentialId))
                .findFirst()
                .orElseThrow(() -> new TranscriptionException(
                        "AI profile '" + profile.name + "' references missing credential " + profile.credentialId));
    }

    /**
     * The credential by id, independent of any profile.
     */
    public AiCredential credentialById(String credentialId) throws TranscriptionException {
        return store.listCredentials().stream()
                .filter(c -> c.id != null && c.id.equals(credentialId))
                .findFirst()
                .orElseThrow(() -> new TranscriptionException("AI credential " + credentialId + " not found"));
    }

    private AiCredentialView toView(AiCredential credential) {
        AiCredentialView view = new AiCredentialView();
        view.id = credential.id;
        view.name = credential.name;
        view.providerType = credential.providerType;
        view.baseUrl = credential.baseUrl;
        // A blank key gets neither field, and NON_NULL then leaves both out of the JSON.
        if (StringUtils.isNotBlank(credential.apiKey)) {
            view.apiKeyFingerprint = fingerprint(credential.apiKey);
            view.apiKeyHint = keyHint(credential.apiKey);
        }
        return view;
    }

    /** HMAC-SHA256 fingerprint of the API key under the store's server-side secret, hex-encoded. */
    String fingerprint(String apiKey) {
        try {
            // The HMAC is keyed by the stored secret. Fingerprints are stable while the secret
            // stays, but the key alone is not enough to compute them.
            String secret = store.getOrCreateFingerprintSecret();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(apiKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Only the first 16 of the 32 digest bytes are kept, giving 32 hex characters.
            for (int i = 0; i < 16 && i < digest.length; i++) {
                builder.append(String.format("%02x", digest[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            logger.errorWithStack("Failed to fingerprint API key", e);
            // On any failure the fingerprint is the literal "configured" instead of an exception.
            return "configured";
        }
    }

    /** Masked display hint ("…8f3a") - the UI shows some identifier for a stored key, never the key itself. */
    private String keyHint(String apiKey) {
        String trimmed = apiKey.trim();
        // Keys of four characters or fewer show only stars: "abc" gives "…***", while "abcd5678"
        // gives "…5678".
        if (trimmed.length() <= 4) {
            return "…" + "*".repeat(trimmed.length());
        }
        return "…" + trimmed.substring(trimmed.length() - 4);
    }
}
