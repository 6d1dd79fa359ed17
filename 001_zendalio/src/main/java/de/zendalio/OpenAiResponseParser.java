/*
 * Reads a non-streamed chat completion into a ToolCallBatch. It takes only the first choice's
 * message and keeps its text content and tool calls.
 */
package de.zendalio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class OpenAiResponseParser implements ResponseParser {

    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public Optional<ToolCallBatch> parse(String response) throws TranscriptionException {
        try {
            // path never throws on absent fields. Missing choices, an empty choices array or a
            // choice without a message all end as a missing node and an empty Optional.
            JsonNode message = mapper.readTree(response).path("choices").path(0).path("message");
            if (message.isMissingNode()) {
                return Optional.empty();
            }
            JsonNode contentNode = message.path("content");
            // Explicit JSON null content maps to null rather than the text "null" that asText
            // would give.
            String content = contentNode.isNull() || contentNode.isMissingNode() ? null : contentNode.asText();
            List<ToolCall> toolCalls = null;
            JsonNode callsNode = message.path("tool_calls");
            if (callsNode.isArray() && !callsNode.isEmpty()) {
                toolCalls = new ArrayList<>();
                for (JsonNode callNode : callsNode) {
                    ToolCall toolCall = new ToolCall();
                    // Provider ids are kept as given, or null when absent; type defaults to
                    // "function".
                    toolCall.id = callNode.path("id").asText(null);
                    toolCall.type = callNode.path("type").asText("function");
                    ToolCall.FunctionCall function = new ToolCall.FunctionCall();
                    JsonNode functionNode = callNode.path("function");
                    function.name = functionNode.path("name").asText(null);
                    // Arguments stay the provider's JSON-encoded string, unparsed; a missing field
                    // gives null rather than the "{}" the Ollama parser substitutes.
                    function.arguments = functionNode.path("arguments").asText(null);
                    toolCall.function = function;
                    toolCalls.add(toolCall);
                }
            }
            return Optional.of(new ToolCallBatch(content, toolCalls));
        } catch (JsonProcessingException e) {
            throw new TranscriptionException("Error parsing LLM response", e);
        }
    }
}
