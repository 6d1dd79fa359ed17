package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Low-level HTTP transport shared by the provider clients: one {@link HttpClient} per call, JSON
 * POST for chat completions and JSON GET for model listing. The caller passes an API key; a blank
 * key means no (and no "Bearer null") header. For model listing, Anthropic endpoints are detected
 * by host and authenticated with {@code x-api-key} plus the {@code anthropic-version} header.
 */
final class ProviderHttp {

    /**
     * Shared across all calls and threads. It is only used for reading trees, never reconfigured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Duration connectTimeout = Duration.ofSeconds(10);
    /** Chat completions can run long. */
    private static final Duration chatTimeout = Duration.ofSeconds(120);
    private static final Duration listTimeout = Duration.ofSeconds(15);

    /**
     * Caps error detail in messages. For example, a 5000-character body becomes 2000 characters
     * ending in "...".
     */
    private static final int maxErrorLength = 2000;

    private static final String anthropicHost = "api.anthropic.com";
    /**
     * Sent together with x-api-key on Anthropic model listing only.
     */
    private static final String anthropicVersion = "2023-06-01";

    private ProviderHttp() {
    }

    /**
     * A new client is made per call and closed by send's try-with-resources, so no connection pool
     * outlives a request.
     */
    private static HttpClient newClient() {
        return HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    static String post(String url, String apiKey, String body) throws TranscriptionException {
        HttpRequest.Builder request = HttpRequest.newBuilder()
                .uri(toUri(url))
                .timeout(chatTimeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        // Chat requests always use Bearer, whatever the host. Host-based auth applies only to
        // get().
        if (StringUtils.isNotBlank(apiKey)) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        return send(request.build(), url);
    }

    static String get(String url, String apiKey) throws TranscriptionException {
        HttpRequest.Builder request = HttpRequest.newBuilder()
                .uri(toUri(url))
                .timeout(listTimeout)
                .header("Accept", "application/json")
                .GET();
        // Listing picks its auth scheme by host, so a key for api.anthropic.com is sent as
        // x-api-key.
        applyAuth(request, url, apiKey);
        return send(request.build(), url);
    }

    /**
     * Adds the auth header for the detected wire format: Anthropic endpoints get
     * {@code x-api-key} plus the {@code anthropic-version} header, everything else the
     * standard {@code Authorization: Bearer} scheme. No-op for a blank key.
     */
    private static void applyAuth(HttpRequest.Builder request, String url, String apiKey) {
        if (StringUtils.isBlank(apiKey)) {
            return;
        }
        if (isAnthropic(url)) {
            request.header("x-api-key", apiKey);
            request.header("anthropic-version", anthropicVersion);
        } else {
            request.header("Authorization", "Bearer " + apiKey);
        }
    }

    /** True for Anthropic-native endpoints (api.anthropic.com), whose wire format differs from OpenAI's. */
    static boolean isAnthropic(String baseUrl) {
        try {
            // Matches the exact host, ignoring case. Proxies or other hosts serving the same API
            // do not match, and a null host gives false.
            return anthropicHost.equalsIgnoreCase(URI.create(baseUrl).getHost());
        } catch (RuntimeException error) {
            return false;
        }
    }

    private static String send(HttpRequest request, String url) throws TranscriptionException {
        try (HttpClient client = newClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            int statusCode = response.statusCode();
            // A null body is treated as empty, so providerError and callers never see null.
            String body = StringUtils.defaultString(response.body());
            // Any status below 400 is returned as success. That includes a 3xx left after
            // redirects, which is returned unfollowed.
            if (statusCode >= 400) {
                throw providerError(statusCode, url, body);
            }
            return body;
        } catch (IOException error) {
            // Also covers timeouts, since HttpTimeoutException is an IOException. The URL is
            // included so the failing endpoint is visible.
            throw new TranscriptionException("AI provider not reachable (" + url + "): " + error.getMessage(), error);
        } catch (InterruptedException error) {
            // Restores the interrupt flag before converting to the checked exception.
            Thread.currentThread().interrupt();
            throw new TranscriptionException("AI request interrupted (" + url + ")", error);
        }
    }

    /**
     * Builds the error for a >= 400 answer. Content filter rejections are marked as such;
     * everything else stays a plain HTTP failure.
     */
    private static TranscriptionException providerError(int statusCode, String url, String body) {
        JsonNode error = null;
        try {
            JsonNode parsed = mapper.readTree(body);
            // Accepts both the {"error":{...}} envelope and a flat error object at top level.
            error = parsed.has("error") ? parsed.path("error") : parsed;
        } catch (Exception ignore) {
            // non-JSON error body - fall through to the raw body
        }
        // Takes error.code first, then error.innererror.code. Never null, so the contains checks
        // below are safe to call.
        String code = error == null ? "" : firstNonBlank(
                error.path("code").asText(""),
                error.path("innererror").path("code").asText(""));
        String message = error == null ? "" : error.path("message").asText("");
        // Prefers the provider's message over the raw body. The raw body is used for non-JSON
        // errors too.
        String snippet = StringUtils.isNotBlank(message)
                ? StringUtils.abbreviate(message, maxErrorLength)
                : StringUtils.abbreviate(body, maxErrorLength);
        // Case-insensitive substring match on the code. The third constructor argument marks the
        // exception as a content-filter rejection.
        if (Strings.CI.contains(code, "content_filter") || Strings.CI.contains(code, "ResponsibleAIPolicyViolation")) {
            return new TranscriptionException(
                    "AI provider blocked the request by its content filter (HTTP " + statusCode + ", " + url + "): " + snippet,
                    statusCode, true);
        }
        return new TranscriptionException("AI provider returned HTTP " + statusCode + " for " + url + ": " + snippet, statusCode);
    }

    private static String firstNonBlank(String first, String second) {
        // Returns "" rather than null when both are blank.
        return StringUtils.isNotBlank(first) ? first : StringUtils.defaultString(second);
    }

    /**
     * Turns a malformed URL into TranscriptionException, so callers handle a single checked type.
     */
    private static URI toUri(String url) throws TranscriptionException {
        try {
            return URI.create(url);
        } catch (IllegalArgumentException error) {
            throw new TranscriptionException("Invalid AI provider URL: " + url, error);
        }
    }
}
