/*
 * Talks to an OpenAI-compatible endpoint whose base URL already ends at the API root. chat posts
 * the serialized body to /chat/completions, and listModels reads the ids under data from /models.
 * The stored key goes to ProviderHttp on every call. ProviderHttp sends it as a bearer token on
 * chat and picks the header scheme by host on listing.
 */
package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OpenAiClient implements LlmClient {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final String baseUrl;
    private final String apiKey;

    public OpenAiClient(String baseUrl, String apiKey) {
        this.baseUrl = StringUtils.stripEnd(StringUtils.defaultString(baseUrl).trim(), "/");
        // A null key becomes empty, which ProviderHttp treats as blank, so no auth header is sent.
        this.apiKey = StringUtils.defaultString(apiKey);
    }

    @Override
    public String chat(String requestBody) throws TranscriptionException {
        requireBaseUrl();
        return ProviderHttp.post(baseUrl + "/chat/completions", apiKey, requestBody);
    }

    @Override
    public List<String> listModels() throws TranscriptionException {
        requireBaseUrl();
        String body = ProviderHttp.get(baseUrl + "/models", apiKey);
        List<String> models = new ArrayList<>();
        try {
            JsonNode data = mapper.readTree(body).path("data");
            // Missing or non-array data gives an empty list, and blank ids are skipped.
            if (data.isArray()) {
                for (JsonNode model : data) {
                    String id = model.path("id").asText(null);
                    if (StringUtils.isNotBlank(id)) {
                        models.add(id);
                    }
                }
            }
        } catch (Exception error) {
            throw new TranscriptionException("Cannot parse model list from " + baseUrl + "/models", error);
        }
        return models;
    }

    private void requireBaseUrl() throws TranscriptionException {
        if (StringUtils.isBlank(baseUrl)) {
            throw new TranscriptionException("No base URL configured for OpenAI-compatible credential");
        }
    }
}
