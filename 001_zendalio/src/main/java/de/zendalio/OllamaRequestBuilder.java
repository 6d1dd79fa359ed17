/*
 * Serializes a chat request into Ollama's /api/chat JSON: the model, the messages rebuilt field by
 * field, an optional format or tools, an options object with the model parameters, and
 * stream=false. Messages are mapped by hand rather than bean-serialized, so tool-call arguments
 * travel as parsed JSON objects and tool results carry tool_name.
 */
package de.zendalio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OllamaRequestBuilder implements RequestBodyBuilder {

    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String buildBody(String modelId, List<ChatMessage> messages, boolean deterministicOutput, ArrayNode tools, Map<String, Object> modelParams) throws TranscriptionException {
        boolean hasTools = tools != null && !tools.isEmpty();
        ObjectNode request = mapper.createObjectNode();
        request.put("model", modelId);
        request.set("messages", buildMessages(messages));
        // format=json enforces a JSON object answer - only set without tools in the same request
        if (deterministicOutput && !hasTools) {
            request.put("format", "json");
        }
        if (hasTools) {
            request.set("tools", tools);
        }
        ObjectNode options = mapper.createObjectNode();
        // Unlike the OpenAI builder, no key is filtered: each modelParams entry lands under
        // options, e.g. {temperature=0.2} becomes "options":{"temperature":0.2}; options is sent
        // even when empty.
        if (modelParams != null) {
            for (Map.Entry<String, Object> opt : modelParams.entrySet()) {
                options.set(opt.getKey(), mapper.valueToTree(opt.getValue()));
            }
        }
        request.set("options", options);
        // With stream=false the reply comes back as one JSON object, which OllamaResponseParser
        // reads as a whole.
        request.put("stream", false);
        try {
            return mapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            throw new TranscriptionException("Error serializing LLM request body", e);
        }
    }

    private ArrayNode buildMessages(List<ChatMessage> messages) {
        ArrayNode array = mapper.createArrayNode();
        for (ChatMessage message : messages) {
            ObjectNode node = mapper.createObjectNode();
            node.put("role", message.role);
            // Null content is sent as an empty string rather than omitted.
            node.put("content", message.content == null ? "" : message.content);
            if (message.toolCalls != null && !message.toolCalls.isEmpty()) {
                ArrayNode toolCalls = mapper.createArrayNode();
                for (ToolCall call : message.toolCalls) {
                    // Only the function name and arguments are written; the call id and type are
                    // dropped.
                    ObjectNode callNode = mapper.createObjectNode();
                    ObjectNode functionNode = mapper.createObjectNode();
                    if (call.function != null) {
                        functionNode.put("name", call.function.name);
                        functionNode.set("arguments", parseArguments(call.function.arguments));
                    }
                    callNode.set("function", functionNode);
                    toolCalls.add(callNode);
                }
                node.set("tool_calls", toolCalls);
            }
            // Tool-result messages name their tool through tool_name, taken from the message name.
            if ("tool".equals(message.role) && message.name != null) {
                node.put("tool_name", message.name);
            }
            array.add(node);
        }
        return array;
    }

    /**
     * Turns the string arguments into a JSON node. Blank or malformed input becomes an empty
     * object instead of failing the whole request, e.g. "{\"q\":1}" becomes {"q":1} and "not json"
     * becomes {}.
     */
    private JsonNode parseArguments(String arguments) {
        if (StringUtils.isBlank(arguments)) {
            return mapper.createObjectNode();
        }
        try {
            return mapper.readTree(arguments);
        } catch (JsonProcessingException e) {
            return mapper.createObjectNode();
        }
    }
}
