/*
 * Talks to an Ollama server through its native HTTP API. chat posts an already-serialized body to
 * /api/chat and returns the raw reply for a ResponseParser. listModels reads model names from
 * /api/tags. Both calls pass a null key, so ProviderHttp adds no auth header.
 */
package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OllamaClient implements LlmClient {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final String baseUrl;

    public OllamaClient(String baseUrl) {
        // Null becomes empty and trailing slashes are stripped, so a base ending in "/" plus
        // "/api/chat" gives a single slash; a blank result is only rejected per call by
        // requireBaseUrl.
        this.baseUrl = StringUtils.stripEnd(StringUtils.defaultString(baseUrl).trim(), "/");
    }

    @Override
    public String chat(String requestBody) throws TranscriptionException {
        requireBaseUrl();
        return ProviderHttp.post(baseUrl + "/api/chat", null, requestBody);
    }

    @Override
    public List<String> listModels() throws TranscriptionException {
        requireBaseUrl();
        // HTTP and transport failures from ProviderHttp propagate as thrown there; only the JSON
        // parsing below is wrapped.
        String body = ProviderHttp.get(baseUrl + "/api/tags", null);
        List<String> models = new ArrayList<>();
        try {
            JsonNode data = mapper.readTree(body).path("models");
            // A missing or non-array models field yields an empty list rather than an error, and
            // entries without a non-blank name are skipped.
            if (data.isArray()) {
                for (JsonNode model : data) {
                    String name = model.path("name").asText(null);
                    if (StringUtils.isNotBlank(name)) {
                        models.add(name);
                    }
                }
            }
        } catch (Exception error) {
            throw new TranscriptionException("Cannot parse model list from " + baseUrl + "/api/tags", error);
        }
        return models;
    }

    private void requireBaseUrl() throws TranscriptionException {
        if (StringUtils.isBlank(baseUrl)) {
            throw new TranscriptionException("No base URL configured for Ollama credential");
        }
    }
}
