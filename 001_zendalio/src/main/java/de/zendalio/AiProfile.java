package de.zendalio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AI profile: model, parameters, domain list and additional instructions, backed by a
 * credential.
 */
@ApiModel
public class AiProfile {

    public String id;
    public String name;
    /**
     * Must match an AiCredential id. That credential's provider type decides which kind of default
     * this profile can become.
     */
    public String credentialId;
    /**
     * Trimmed on save; null becomes empty.
     */
    public String modelId = "";
    /** Context window in tokens; may be null. */
    public Integer contextTokens;
    /** Tool mode; defaults to AUTO. */
    public String toolMode = "AUTO";
    /** Model parameters. */
    public Map<String, Object> params = new LinkedHashMap<>();
    /** Entitlement-domain list. */
    public List<String> domains = new ArrayList<>();
    /** Free-text system instructions. */
    public String additionalInstructions = "";
}
