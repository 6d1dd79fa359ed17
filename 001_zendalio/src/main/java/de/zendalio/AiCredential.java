package de.zendalio;

/**
 * Provider credential: endpoint plus authentication, no model.
 */
@ApiModel
public class AiCredential {

    /**
     * The defaults put a new credential on the OpenAI-compatible path, with empty URL and key.
     */
    public String id;
    public String name;

    /** Provider type, e.g. "openai-compatible" or "ollama". Determines the wire format. */
    public String providerType = "openai-compatible";

    /** Base URL up to /v1 (OpenAI-compatible) or server root (Ollama). */
    public String baseUrl = "";

    /** Stored API key. */
    public String apiKey = "";
}
