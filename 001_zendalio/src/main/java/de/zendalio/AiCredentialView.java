package de.zendalio;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A credential as exposed to the UI. The API key itself is never returned - only an HMAC-SHA256
 * fingerprint of it and a masked {@code …1234} hint. To rotate a key the UI posts a credential
 * carrying {@link #newApiKey}, which replaces the stored key.
 */
@ApiModel
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AiCredentialView {

    /**
     * A blank id makes the service generate a random UUID on save. A known id keeps the stored key
     * when newApiKey is absent.
     */
    public String id;
    public String name;
    public String providerType;
    public String baseUrl;

    /** HMAC-SHA256 fingerprint of the configured API key (hex). */
    public String apiKeyFingerprint;
    /** Masked display hint derived from the configured API key (e.g. "…8f3a"). Not the key. */
    public String apiKeyHint;
    /** Write-only: when set, replaces the stored API key. */
    public String newApiKey;
}
