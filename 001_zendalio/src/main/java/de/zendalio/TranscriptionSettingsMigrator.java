package de.zendalio;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * One-time migration of the legacy transcription settings into the central
 * credential and profile store:
 *
 * <pre>
 *   legacy transcription settings {service, &lt;provider&gt;}
 *     -&gt; credential[+] (deduplicated by service + baseUrl + apiKey)
 *     -&gt; profile[+]    (deduplicated by credential + model + params)
 *     -&gt; default transcription profile (if not already set)
 * </pre>
 *
 * <p>Only a <em>configured</em> legacy block is migrated (Deepgram with an API key,
 * OpenAI with an API key, WhisperX with a host, or a STARFACE Whisper block). The
 * legacy settings are cleared only after the migration ran without error; a failed
 * run leaves them untouched so the migration retries on the next activation.
 */
public class TranscriptionSettingsMigrator {

    private final ModuleEnvironment services;

    public TranscriptionSettingsMigrator(ModuleEnvironment services) {
        this.services = services;
    }

    /**
     * Performs the migration if there is configured legacy transcription config.
     *
     * @return the id of the created/reused profile, if anything was migrated
     */
    public Optional<String> migrateLegacySettings() {
        LegacyConfigStore legacyConfig = new LegacyConfigStore(services);
        // A null result means no legacy block is stored. Apart from a failed run, this is the only
        // path that clears nothing.
        LegacySettings legacy = legacyConfig.getTranscriptionSettings(LegacySettings.class);
        if (legacy == null) {
            // nothing to migrate
            return Optional.empty();
        }
        try {
            // Both stores are written before the legacy block is cleared. If a step fails, the
            // block stays, and the next run finds the entries created here and reuses them instead
            // of duplicating them.
            Optional<String> migratedProfileId = isConfigured(legacy)
                    ? Optional.of(migrateSettings(legacy))
                    : Optional.empty();
            if (migratedProfileId.isPresent()) {
                services.getLogger().info("Migrated legacy transcription settings to central AI profiles (ADR 0013)");
            } else {
                services.getLogger().debug("Legacy transcription settings present but unconfigured - nothing to migrate");
            }
            // a present legacy config is cleared, also when it was unconfigured
            legacyConfig.clearTranscriptionSettings();
            return migratedProfileId;
        } catch (Exception e) {
            // legacy config is left untouched; the next activation retries
            services.getLogger().errorWithStack("Transcription config migration failed - will retry on next activation", e);
            return Optional.empty();
        }
    }

    /** Whether the legacy block carries a real configuration of the active provider. */
    private boolean isConfigured(LegacySettings legacy) {
        // The service is normalised first, so a missing or unknown id is checked as a Deepgram
        // block. Example: service null with a Deepgram API key set is migrated as Deepgram.
        return switch (normalizeService(legacy.service)) {
            case "deepgram" ->
                    legacy.deepgram != null && StringUtils.isNotBlank(legacy.deepgram.apiKey);
            case "openai-whisper" ->
                    legacy.openaiWhisper != null && StringUtils.isNotBlank(legacy.openaiWhisper.apiKey);
            case "whisperx" ->
                    legacy.whisperX != null && StringUtils.isNotBlank(legacy.whisperX.host);
            // a STARFACE Whisper block counts as configured as soon as the service is selected
            case "starface-whisper" -> true;
            default -> false;
        };
    }

    private String migrateSettings(LegacySettings legacy) {
        AiConfigStore store = new AiConfigStore(services);
        String service = normalizeService(legacy.service);
        String baseUrl = resolveBaseUrl(service, legacy);
        String apiKey = resolveApiKey(service, legacy);

        // reuse an existing credential with identical provider/baseUrl/apiKey
        List<AiCredential> credentials = store.listCredentials();
        // Null and empty URL or key compare equal here, so a repeated run finds the credential it
        // created earlier.
        AiCredential credential = credentials.stream()
                .filter(c -> service.equals(c.providerType)
                        && equalsNullSafe(c.baseUrl, baseUrl)
                        && equalsNullSafe(c.apiKey, apiKey))
                .findFirst()
                .orElse(null);
        if (credential == null) {
            credential = new AiCredential();
            credential.id = UUID.randomUUID().toString();
            credential.name = displayName(service) + " (migriert)";
            credential.providerType = service;
            credential.baseUrl = baseUrl;
            credential.apiKey = apiKey;
            credentials.add(credential);
            // Saved before the profile is looked up, so a failure further on leaves this
            // credential for the next run to reuse.
            store.saveCredentials(credentials);
        }

        // reuse an existing transcription profile with identical credential/model/params
        String modelId = resolveModel(service, legacy);
        // Map equality compares entries regardless of insertion order. A stored profile with any
        // extra or missing key, booleans included, is not reused.
        Map<String, Object> params = buildParams(service, legacy);
        final String credentialId = credential.id;
        List<AiProfile> profiles = store.listProfiles();
        AiProfile profile = profiles.stream()
                .filter(p -> credentialId.equals(p.credentialId)
                        && equalsNullSafe(p.modelId, modelId)
                        && Objects.equals(p.params, params))
                .findFirst()
                .orElse(null);
        if (profile == null) {
            profile = new AiProfile();
            profile.id = UUID.randomUUID().toString();
            profile.name = "Transkription (" + displayName(service) + ")";
            profile.credentialId = credentialId;
            profile.modelId = modelId;
            profile.params = params;
            profiles.add(profile);
            store.saveProfiles(profiles);
        }

        // An existing default is never replaced. The migrated profile becomes the default only
        // when none is set.
        if (store.getDefaultTranscriptionProfileId().isEmpty()) {
            store.setDefaultTranscriptionProfileId(profile.id);
        }
        // When a profile matched, its id is returned, so repeated runs return the same id.
        return profile.id;
    }

    /**
     * Maps the legacy service id onto a provider type. Unknown or missing values
     * fall back to Deepgram.
     */
    private String normalizeService(String service) {
        // defaultString turns null into "", which falls into the default branch.
        return switch (StringUtils.defaultString(service)) {
            case "openai-whisper" -> "openai-whisper";
            case "whisperx" -> "whisperx";
            case "starface-whisper" -> "starface-whisper";
            case "deepgram" -> "deepgram";
            default -> "deepgram";
        };
    }

    /** Base URL of the migrated credential. */
    private String resolveBaseUrl(String service, LegacySettings legacy) {
        return switch (service) {
            case "deepgram" -> "https://api.eu.deepgram.com";
            case "openai-whisper" -> "https://api.openai.com/v1";
            case "whisperx" -> {
                // an empty host yields an empty URL; a missing port defaults to 443
                if (legacy.whisperX == null || StringUtils.isBlank(legacy.whisperX.host)) {
                    yield "";
                }
                int port = legacy.whisperX.port > 0 ? legacy.whisperX.port : 443;
                yield "https://" + legacy.whisperX.host.trim() + ":" + port;
            }
            case "starface-whisper" -> "";
            default -> "";
        };
    }

    private String resolveApiKey(String service, LegacySettings legacy) {
        return switch (service) {
            // Never returns null, so stored credentials carry "" rather than null.
            case "deepgram" ->
                    legacy.deepgram != null ? StringUtils.defaultString(legacy.deepgram.apiKey) : "";
            case "openai-whisper" ->
                    legacy.openaiWhisper != null ? StringUtils.defaultString(legacy.openaiWhisper.apiKey) : "";
            // WhisperX and STARFACE Whisper carry no API key
            default -> "";
        };
    }

    /** The provider-specific model field. */
    private String resolveModel(String service, LegacySettings legacy) {
        return switch (service) {
            case "deepgram" ->
                    legacy.deepgram != null ? StringUtils.defaultString(legacy.deepgram.model) : "";
            case "openai-whisper" ->
                    legacy.openaiWhisper != null ? StringUtils.defaultString(legacy.openaiWhisper.model) : "";
            case "starface-whisper" ->
                    legacy.starfaceWhisper != null ? StringUtils.defaultString(legacy.starfaceWhisper.model) : "";
            // WhisperX has no model field
            default -> "";
        };
    }

    /**
     * Collects the fields of the active provider into the params of the new profile.
     * Blank string values are skipped; booleans always carry an explicit value.
     */
    private Map<String, Object> buildParams(String service, LegacySettings legacy) {
        Map<String, Object> params = new LinkedHashMap<>();
        switch (service) {
            case "deepgram" -> {
                if (legacy.deepgram != null) {
                    DeepgramSettings dg = legacy.deepgram;
                    putIfNotBlank(params, "language", dg.language);
                    // Booleans are always written. Flags absent in the legacy JSON read as false
                    // and are stored as an explicit false.
                    params.put("punctuate", dg.punctuation);
                    params.put("smart_format", dg.smartFormatting);
                    params.put("numerals", dg.numerals);
                    params.put("filler_words", dg.fillerWords);
                    params.put("measurements", dg.measurements);
                    params.put("dictation", dg.dictation);
                    params.put("profanity_filter", dg.profanityFiltering);
                    putIfNotBlank(params, "redact", dg.redaction);
                }
            }
            case "openai-whisper" -> {
                if (legacy.openaiWhisper != null) {
                    putIfNotBlank(params, "language", legacy.openaiWhisper.language);
                    // The temperature is stored as the trimmed string, not as a number.
                    putIfNotBlank(params, "temperature", legacy.openaiWhisper.temperature);
                }
            }
            case "whisperx" -> {
                if (legacy.whisperX != null) {
                    putIfNotBlank(params, "language", legacy.whisperX.language);
                }
            }
            case "starface-whisper" -> {
                if (legacy.starfaceWhisper != null) {
                    putIfNotBlank(params, "language", legacy.starfaceWhisper.language);
                }
            }
            default -> {
            }
        }
        return params;
    }

    private String displayName(String service) {
        return switch (service) {
            case "openai-whisper" -> "OpenAI Whisper";
            case "whisperx" -> "WhisperX (ahmetoner/whisper-asr-webservice)";
            case "starface-whisper" -> "STARFACE Whisper";
            case "deepgram" -> "Deepgram";
            default -> "Deepgram";
        };
    }

    private static void putIfNotBlank(Map<String, Object> params, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            // Values are trimmed before storing, so " de " is stored as "de".
            params.put(key, value.trim());
        }
    }

    private static boolean equalsNullSafe(String a, String b) {
        // null and "" count as equal.
        return StringUtils.equals(StringUtils.defaultString(a), StringUtils.defaultString(b));
    }

    // =====================================================================
    //  Legacy settings models
    // =====================================================================

    @ApiModel
    public static class LegacySettings {
        public String service;
        public DeepgramSettings deepgram;
        public OpenAiWhisperSettings openaiWhisper;
        public StarfaceWhisperSettings starfaceWhisper;
        public WhisperXSettings whisperX;
    }

    @ApiModel
    public static class DeepgramSettings {
        public String apiKey;
        public String model;
        public String language;
        public boolean punctuation;
        public boolean smartFormatting;
        public boolean numerals;
        public boolean fillerWords;
        public boolean measurements;
        public boolean dictation;
        public boolean profanityFiltering;
        public String redaction;
    }

    @ApiModel
    public static class OpenAiWhisperSettings {
        public String apiKey;
        public String model;
        public String language;
        public String temperature;
    }

    @ApiModel
    public static class StarfaceWhisperSettings {
        public String language;
        public String model;
    }

    @ApiModel
    public static class WhisperXSettings {
        public String host;
        /**
         * Primitive int: an absent port reads as 0, which resolveBaseUrl turns into 443.
         */
        public int port;
        public String language;
    }
}
