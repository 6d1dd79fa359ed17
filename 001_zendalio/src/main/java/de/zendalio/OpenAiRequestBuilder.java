package de.zendalio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenAiRequestBuilder implements RequestBodyBuilder {

    private static final ObjectMapper mapper = new ObjectMapper();

    /** Keys the builder already sets explicitly - must not be overridden by freeform modelParams. */
    private static final Set<String> reservedKeys = Set.of("messages", "tools", "stream");

    private final boolean jsonFormatEnabled;

    /** Default with the JSON response format enabled. */
    public OpenAiRequestBuilder() {
        this(true);
    }

    public OpenAiRequestBuilder(boolean jsonFormatEnabled) {
        this.jsonFormatEnabled = jsonFormatEnabled;
    }

    /**
     * Picks the builder matching the wire format behind {@code baseUrl}: for Anthropic endpoints
     * {@code response_format} is omitted.
     */
    public static OpenAiRequestBuilder forBaseUrl(String baseUrl) {
        // A null URL counts as non-Anthropic, so the JSON format stays enabled.
        return new OpenAiRequestBuilder(!(baseUrl != null && ProviderHttp.isAnthropic(baseUrl)));
    }

    @Override
    public String buildBody(String modelId, List<ChatMessage> messages, boolean deterministicOutput, ArrayNode tools, Map<String, Object> modelParams) throws TranscriptionException {
        boolean hasTools = tools != null && !tools.isEmpty();
        ObjectNode request = mapper.createObjectNode();
        request.put("model", modelId);
        // Messages are serialized field by field by Jackson, not mapped explicitly as in the
        // Ollama builder.
        request.set("messages", mapper.valueToTree(messages));
        // response_format=json_object enforces a JSON object answer - only set without tools in the same request
        if (deterministicOutput && !hasTools && jsonFormatEnabled) {
            ObjectNode responseFormat = mapper.createObjectNode();
            responseFormat.put("type", "json_object");
            request.set("response_format", responseFormat);
        }
        if (hasTools) {
            request.set("tools", tools);
            // tool_choice is sent only together with tools.
            request.put("tool_choice", "auto");
        }
        // Runs after the builder's own fields, so a non-reserved param overwrites them. For
        // example, {"model":"x"} replaces modelId.
        mergeOptions(request, modelParams);
        // Set after the merge, so it holds even without the reserved-key check.
        request.put("stream", false);
        try {
            return mapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            throw new TranscriptionException("Error serializing LLM request body", e);
        }
    }

    /**
     * Merges the profile's model params into the request. Reserved keys never override what the
     * builder set itself.
     */
    private void mergeOptions(ObjectNode request, Map<String, Object> modelParams) {
        if (modelParams == null) {
            return;
        }
        for (Map.Entry<String, Object> param : modelParams.entrySet()) {
            if (reservedKeys.contains(param.getKey())) {
                continue;
            }
            // A null value becomes JSON null, not an omitted key.
            JsonNode value = mapper.valueToTree(param.getValue());
            request.set(param.getKey(), value);
        }
    }
}
