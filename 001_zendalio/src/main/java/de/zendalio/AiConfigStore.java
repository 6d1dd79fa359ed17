package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Persistence for AI credentials, AI profiles and the default profile ids - all stored as key/value
 * rows in the {@code fp_ai_config} table, which is created on first access.
 */
@Component
public class AiConfigStore {

    /**
     * All settings share one two-column table keyed by these names. Renaming a key leaves its old
     * row unread.
     */
    static final String TABLE_NAME = "fp_ai_config";
    static final String CREDENTIALS_KEY = "AI_CREDENTIALS";
    static final String PROFILES_KEY = "AI_PROFILES";
    static final String DEFAULT_PROFILE_KEY = "AI_DEFAULT_PROFILE_ID";
    static final String DEFAULT_TRANSCRIPTION_PROFILE_KEY = "AI_DEFAULT_TRANSCRIPTION_PROFILE_ID";
    /** Active voice-agent profile id. */
    static final String DEFAULT_VOICE_AGENT_PROFILE_KEY = "AI_DEFAULT_VOICE_AGENT_PROFILE_ID";
    /** Active text-to-speech profile id. */
    static final String DEFAULT_TTS_PROFILE_KEY = "AI_DEFAULT_TTS_PROFILE_ID";
    /**
     * If this row is blank, a new secret is generated and every fingerprint shown to the UI
     * changes.
     */
    static final String FINGERPRINT_SECRET_KEY = "AI_FINGERPRINT_SECRET";

    private final ModuleLogger logger;

    @Autowired
    public AiConfigStore(ModuleLogger logger) {
        this.logger = logger;
    }

    /** Takes the logger from the module environment. */
    public AiConfigStore(ModuleEnvironment env) {
        this.logger = env.getLogger();
    }

    // ---- credentials ----------------------------------------------------

    public List<AiCredential> listCredentials() {
        return readJsonList(CREDENTIALS_KEY, new TypeReference<List<AiCredential>>() {
        });
    }

    public void saveCredentials(List<AiCredential> credentials) {
        writeJson(CREDENTIALS_KEY, credentials);
    }

    // ---- profiles -------------------------------------------------------

    public List<AiProfile> listProfiles() {
        return readJsonList(PROFILES_KEY, new TypeReference<List<AiProfile>>() {
        });
    }

    public void saveProfiles(List<AiProfile> profiles) {
        writeJson(PROFILES_KEY, profiles);
    }

    // ---- default profile ------------------------------------------------

    public Optional<String> getDefaultProfileId() {
        // Blank stored values, written for a null id, read back as empty.
        return readSetting(DEFAULT_PROFILE_KEY).filter(StringUtils::isNotBlank);
    }

    public void setDefaultProfileId(String profileId) {
        // Null is stored as an empty string because the value column is NOT NULL.
        writeSetting(DEFAULT_PROFILE_KEY, StringUtils.defaultString(profileId));
    }

    // ---- default transcription profile ----------------------------------

    /** Active speech-transcription profile id - separate from the chat default. */
    public Optional<String> getDefaultTranscriptionProfileId() {
        return readSetting(DEFAULT_TRANSCRIPTION_PROFILE_KEY).filter(StringUtils::isNotBlank);
    }

    public void setDefaultTranscriptionProfileId(String profileId) {
        writeSetting(DEFAULT_TRANSCRIPTION_PROFILE_KEY, StringUtils.defaultString(profileId));
    }

    // ---- default voice-agent profile ------------------------------------

    /** Active voice-agent profile id - separate from the chat and transcription defaults. */
    public Optional<String> getDefaultVoiceAgentProfileId() {
        return readSetting(DEFAULT_VOICE_AGENT_PROFILE_KEY).filter(StringUtils::isNotBlank);
    }

    public void setDefaultVoiceAgentProfileId(String profileId) {
        writeSetting(DEFAULT_VOICE_AGENT_PROFILE_KEY, StringUtils.defaultString(profileId));
    }

    // ---- default text-to-speech profile ---------------------------------

    /** Active text-to-speech profile id - separate from the chat, transcription, and voice-agent defaults. */
    public Optional<String> getDefaultTtsProfileId() {
        return readSetting(DEFAULT_TTS_PROFILE_KEY).filter(StringUtils::isNotBlank);
    }

    public void setDefaultTtsProfileId(String profileId) {
        writeSetting(DEFAULT_TTS_PROFILE_KEY, StringUtils.defaultString(profileId));
    }

    /** The server-side secret for credential fingerprints; generated lazily on first use and persisted. */
    public String getOrCreateFingerprintSecret() {
        // A blank stored secret counts as absent and is replaced.
        Optional<String> existing = readSetting(FINGERPRINT_SECRET_KEY).filter(StringUtils::isNotBlank);
        if (existing.isPresent()) {
            return existing.get();
        }
        // 32 random bytes, hex-encoded to a 64-character secret.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        String secret = hex.toString();
        writeSetting(FINGERPRINT_SECRET_KEY, secret);
        return secret;
    }

    // ---- low-level access -----------------------------------------------

    /** Parses the stored JSON list, logging and degrading to an empty list on corrupt data. */
    private <T> List<T> readJsonList(String key, TypeReference<List<T>> type) {
        Optional<String> json = readSetting(key);
        // A missing row, a blank value or a JSON null each yield a new, mutable empty list.
        if (json.isEmpty() || StringUtils.isBlank(json.get())) {
            return new ArrayList<>();
        }
        try {
            List<T> result = JsonUtils.fromJsonReference(json.get(), type);
            return result == null ? new ArrayList<>() : result;
        } catch (JsonOperationException e) {
            logger.errorWithStack("Failed to parse fp_ai_config entry " + key, e);
            return new ArrayList<>();
        }
    }

    private void writeJson(String key, Object value) {
        try {
            // On a serialization error nothing is written, so the previous value stays.
            writeSetting(key, JsonUtils.toJson(value));
        } catch (JsonOperationException e) {
            logger.errorWithStack("Failed to serialize fp_ai_config entry " + key, e);
        }
    }

    /** Raw row value for {@code key}, empty when the row is absent; a database error throws. */
    Optional<String> readSetting(String key) {
        // Every read and write first runs CREATE TABLE IF NOT EXISTS on its own connection.
        ensureTable();
        try (Connection connection = DataSourceProvider.openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT value FROM " + TABLE_NAME + " WHERE key = ?")) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // A NULL column value also maps to empty.
                    return Optional.ofNullable(resultSet.getString("value"));
                }
            }
        } catch (SQLException | ClassNotFoundException e) {
            // Database errors are logged and thrown, so they are not taken for an absent row.
            logger.errorWithStack("Failed to read fp_ai_config entry " + key, e);
            throw new DatabaseUnavailableException("Failed to read fp_ai_config entry " + key, e);
        }
        return Optional.empty();
    }

    /** Upserts {@code value} under {@code key}; a database error throws. */
    void writeSetting(String key, String value) {
        ensureTable();
        try (Connection connection = DataSourceProvider.openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO " + TABLE_NAME + " (key, value) VALUES (?, ?)"
                             + " ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value")) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        } catch (SQLException | ClassNotFoundException e) {
            // Write failures are logged and thrown, so callers know the value was not stored.
            logger.errorWithStack("Failed to write fp_ai_config entry " + key, e);
            throw new DatabaseUnavailableException("Failed to write fp_ai_config entry " + key, e);
        }
    }

    private void ensureTable() {
        try (Connection connection = DataSourceProvider.openConnection();
             Statement statement = connection.createStatement()) {
            // key is the primary key, which the ON CONFLICT upsert in writeSetting depends on. NOT
            // NULL on value is why setters map null to empty.
            statement.execute("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        } catch (SQLException | ClassNotFoundException e) {
            // Only logged. The query that follows then reports its own error.
            logger.errorWithStack("Failed to ensure table " + TABLE_NAME, e);
        }
    }
}
