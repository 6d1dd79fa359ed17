package de.zendalio;

import java.util.List;
import java.util.UUID;

/**
 * Pre-provisions a STARFACE Whisper transcription credential on systems with a cloud license.
 *
 * <p>The seeded credential carries an empty URL and API key.
 */
public class SttCredentialProvisioner {

    private final ModuleEnvironment services;

    public SttCredentialProvisioner(ModuleEnvironment services) {
        this.services = services;
    }

    /**
     * Idempotent: the credential is only added when no credential with the
     * starface-whisper provider type exists yet.
     */
    public void provisionStarfaceWhisper() {
        try {
            // Without a cloud license, nothing is read or seeded.
            if (!new SystemInfoProvider(services).hasCloudLicense()) {
                return;
            }
            AiConfigStore store = new AiConfigStore(services);
            List<AiCredential> credentials = store.listCredentials();
            // Idempotence rests on the provider type alone. The name, URL and key of an existing
            // entry are not checked.
            boolean alreadySeeded = credentials.stream().anyMatch(
                    credential -> "starface-whisper".equals(credential.providerType));
            if (alreadySeeded) {
                return;
            }

            AiCredential entry = new AiCredential();
            entry.id = UUID.randomUUID().toString();
            entry.name = "STARFACE Whisper";
            entry.providerType = "starface-whisper";
            entry.baseUrl = "";
            entry.apiKey = "";
            // The new entry is appended to the listed credentials and the whole list is saved, so
            // existing entries are written back with it.
            credentials.add(entry);
            store.saveCredentials(credentials);
            services.getLogger().info(
                    "Pre-provisioned STARFACE Whisper transcription credential (cloud system, ADR 0013)");
        } catch (Exception e) {
            // Any failure, including one in the license check, is logged and swallowed.
            services.getLogger().errorWithStack("STARFACE Whisper provisioning failed", e);
        }
    }
}
