/*
 * Reads a non-streamed Ollama chat reply into a ToolCallBatch of text content and tool calls. Each
 * call is reshaped into the OpenAI-style ToolCall with an id, a type and a string arguments field.
 */
package de.zendalio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class OllamaResponseParser implements ResponseParser {

    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public Optional<ToolCallBatch> parse(String response) throws TranscriptionException {
        try {
            JsonNode message = mapper.readTree(response).path("message");
            // A reply without a message object yields an empty Optional; a message without content
            // or calls still yields a batch holding nulls.
            if (message.isMissingNode()) {
                return Optional.empty();
            }
            JsonNode contentNode = message.path("content");
            String content = contentNode.isNull() || contentNode.isMissingNode() ? null : contentNode.asText();
            List<ToolCall> toolCalls = null;
            JsonNode callsNode = message.path("tool_calls");
            // An empty tool_calls array leaves toolCalls null, the same as a missing one.
            if (callsNode.isArray() && !callsNode.isEmpty()) {
                toolCalls = new ArrayList<>();
                int index = 0;
                for (JsonNode callNode : callsNode) {
                    ToolCall toolCall = new ToolCall();
                    // synthesize a call id from the position in the batch
                    toolCall.id = "ollama_call_" + index++;
                    toolCall.type = "function";
                    ToolCall.FunctionCall function = new ToolCall.FunctionCall();
                    JsonNode functionNode = callNode.path("function");
                    function.name = functionNode.path("name").asText(null);
                    JsonNode argumentsNode = functionNode.path("arguments");
                    // Arguments arrive as a JSON object and are re-serialized to compact JSON
                    // text, e.g. {"q": 1} becomes "{\"q\":1}"; a missing or null field becomes
                    // "{}".
                    function.arguments = argumentsNode.isMissingNode() || argumentsNode.isNull() ? "{}" : argumentsNode.toString();
                    toolCall.function = function;
                    toolCalls.add(toolCall);
                }
            }
            return Optional.of(new ToolCallBatch(content, toolCalls));
        } catch (JsonProcessingException e) {
            throw new TranscriptionException("Error parsing Ollama response", e);
        }
    }
}
