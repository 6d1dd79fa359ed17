/*
 * Returns model ids for a credential's provider type. Deepgram and OpenAI-compatible credentials
 * are probed with an HTTP GET and fall back to a fixed list when the probe throws or finds
 * nothing. The other known providers return a fixed list, while an unknown provider or a null
 * credential gets an empty list. Every probe error is caught inside the catalog, so listModels
 * never surfaces them.
 */
package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the transcription models offered by each speech-to-text provider type.
 * Dynamic providers (Deepgram, OpenAI Whisper) are probed over HTTP with a hardcoded
 * fallback list; static providers (ElevenLabs, vLLM realtime, WhisperX, Whisper) return their known models.
 */
public class TranscriptionModelCatalog {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * These are fallback ids returned whenever the Deepgram probe fails or lists no names.
     */
    private static final List<String> DEEPGRAM_MODELS = List.of(
            "nova-3", "nova-2", "nova-2-phonecall", "nova-2-meeting", "enhanced", "base", "whisper-large");
    private static final List<String> ELEVENLABS_MODELS = List.of("scribe_v1", "scribe_v1_experimental");
    private static final List<String> VLLM_REALTIME_MODELS = List.of("mistralai/Voxtral-Mini-4B-Realtime-2602");
    private static final List<String> WHISPER_MODELS = List.of(
            "large-v3", "large-v3-turbo", "large-v2", "large-v1", "medium", "small", "base", "tiny");

    private static final List<String> OPENAI_WHISPER_MODELS =
            List.of("whisper-1", "whisper-large-v3", "whisper-large-v3-turbo");

    /**
     * A null credential yields an empty list. The fixed lists come from List.of and are immutable,
     * so callers cannot modify them.
     */
    public List<String> listModels(AiCredential credential) {
        if (credential == null) {
            return List.of();
        }
        String provider = StringUtils.defaultString(credential.providerType);
        return switch (provider) {
            case TranscriberFactory.PROVIDER_DEEPGRAM -> listDeepgramModels(credential);
            case TranscriberFactory.PROVIDER_ELEVENLABS -> ELEVENLABS_MODELS;
            case "vllm-realtime" -> VLLM_REALTIME_MODELS;
            // WhisperX and Starface Whisper share the same list of Whisper size names.
            case TranscriberFactory.PROVIDER_WHISPERX, TranscriberFactory.PROVIDER_STARFACE_WHISPER -> WHISPER_MODELS;
            case TranscriberFactory.PROVIDER_OPENAI_WHISPER -> listOpenAiModels(credential);
            default -> List.of();
        };
    }

    /** Lists models from the OpenAI-compatible endpoint, transcription models only. */
    private List<String> listOpenAiModels(AiCredential credential) {
        // A blank base URL skips the network entirely and returns the fixed list.
        if (StringUtils.isBlank(credential.baseUrl)) {
            return OPENAI_WHISPER_MODELS;
        }
        try {
            OpenAiClient client = new OpenAiClient(credential.baseUrl, credential.apiKey);
            List<String> discovered = new ArrayList<>();
            // Any failure here falls to the catch block, including a connection error or a null
            // list from the client.
            for (String id : client.listModels()) {
                if (isTranscriptionModel(id)) {
                    discovered.add(id);
                }
            }
            // An empty list after filtering also falls back, so this method never returns an empty
            // list.
            return discovered.isEmpty() ? OPENAI_WHISPER_MODELS : discovered;
        } catch (Exception e) {
            return OPENAI_WHISPER_MODELS;
        }
    }

    /** Keeps only model ids that look like whisper/transcription models (heuristic). */
    static boolean isTranscriptionModel(String id) {
        // This is a case-insensitive substring test: "Whisper-Large" and "my-transcriber" match,
        // but "tts-1" does not.
        String lower = StringUtils.defaultString(id).toLowerCase();
        return lower.contains("whisper") || lower.contains("transcri") || lower.contains("voxtral");
    }

    private List<String> listDeepgramModels(AiCredential credential) {
        String base = StringUtils.isBlank(credential.baseUrl)
                ? "https://api.eu.deepgram.com"
                : StringUtils.stripEnd(credential.baseUrl.trim(), "/");
        try {
            String apiKey = StringUtils.defaultString(credential.apiKey);
            // Deepgram expects the "Token" scheme. With a blank key the value is null, and
            // sendGetRequest then omits the header.
            String auth = StringUtils.isBlank(apiKey) ? null : "Token " + apiKey;
            String body = fetchBody(base + "/v1/models", "Authorization", auth);
            // A LinkedHashSet drops duplicate names while keeping the order of the response.
            Set<String> models = new LinkedHashSet<>();
            // path never returns null, so a response without an "stt" array skips the loop and
            // falls back.
            JsonNode stt = JSON_MAPPER.readTree(body).path("stt");
            if (stt.isArray()) {
                for (JsonNode item : stt) {
                    // canonical_name is preferred, with name as the fallback; asText(null) gives
                    // null for an absent field, which isBlank treats as blank.
                    String name = item.path("canonical_name").asText(null);
                    if (StringUtils.isBlank(name)) {
                        name = item.path("name").asText(null);
                    }
                    if (StringUtils.isNotBlank(name)) {
                        models.add(name);
                    }
                }
            }
            return models.isEmpty() ? DEEPGRAM_MODELS : new ArrayList<>(models);
        } catch (Exception e) {
            return DEEPGRAM_MODELS;
        }
    }

    private String fetchBody(String url, String authHeaderName, String authHeaderValue) throws Exception {
        // A new client is built for each call and closed by try-with-resources. Redirects are
        // followed, and connecting may take at most 10 seconds.
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            return sendGetRequest(client, url, authHeaderName, authHeaderValue);
        }
    }

    private static String sendGetRequest(HttpClient client, String url,
                                         String authHeaderName, String authHeaderValue)
            throws Exception {
        // Each request may take at most 15 seconds beyond connecting, and JSON is requested
        // through the Accept header.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .GET();
        if (StringUtils.isNotBlank(authHeaderValue)) {
            builder.header(authHeaderName, authHeaderValue);
        }
        HttpResponse<String> response =
                client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Status codes of 400 and above become an exception, which the caller catches and turns
        // into its fallback list.
        if (response.statusCode() >= 400) {
            throw new IllegalStateException("HTTP " + response.statusCode() + " for " + url);
        }
        // A null body becomes "", so the result is never null.
        return StringUtils.defaultString(response.body());
    }
}
