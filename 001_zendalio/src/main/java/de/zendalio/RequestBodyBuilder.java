/*
 * Turns the model id, messages, output mode, tools and model parameters into one provider-specific
 * serialized request body.
 */
package de.zendalio;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.List;
import java.util.Map;

public interface RequestBodyBuilder {
    String buildBody(String model, List<ChatMessage> messages, boolean deterministic, ArrayNode tools, Map<String, Object> modelParams) throws TranscriptionException;
}
