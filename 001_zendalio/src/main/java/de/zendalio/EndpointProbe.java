package de.zendalio;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;

/**
 * Side-effect-free connectivity check for AI provider base URLs: DNS resolution plus one short
 * HTTP GET. No authentication is sent. Any HTTP response, even 401/404, proves the endpoint is
 * reachable; only transport-level failures count as unreachable.
 */
public final class EndpointProbe {

    /**
     * Short limits keep a settings check fast. A probe waits at most for DNS plus these two
     * timeouts.
     */
    private static final Duration connectTimeout = Duration.ofSeconds(6);
    private static final Duration requestTimeout = Duration.ofSeconds(8);

    private EndpointProbe() {
    }

    /** Checks reachability of the given base URL. Never throws; transport errors land in the result. */
    public static ConnectivityReport probe(String baseUrl) {
        ConnectivityReport report = new ConnectivityReport();
        long startedMs = System.currentTimeMillis();
        // Null and whitespace-only input both become empty and are reported as "No base URL
        // given".
        String url = StringUtils.defaultString(baseUrl).trim();
        if (url.isEmpty()) {
            report.error = "No base URL given";
            return report;
        }
        // Input without a scheme defaults to https. Otherwise a bare "host:port" would be parsed
        // as scheme plus path and yield no host.
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        String host;
        try {
            host = URI.create(url).getHost();
        } catch (IllegalArgumentException error) {
            // The message echoes the raw input, not the prefixed url.
            report.error = "Invalid URL: " + baseUrl;
            return report;
        }
        if (StringUtils.isBlank(host)) {
            report.error = "URL has no host: " + baseUrl;
            return report;
        }
        // DNS first, so "host unknown" is reported distinctly from "no HTTP service there" - with
        // an HttpClient, both would surface as one opaque failure.
        try {
            InetAddress.getByName(host);
            report.dnsResolved = true;
        } catch (UnknownHostException error) {
            report.error = "DNS lookup failed for host: " + host;
            report.latencyMs = System.currentTimeMillis() - startedMs;
            return report;
        }
        // HttpClient is AutoCloseable only from Java 21 on, which this try-with-resources needs.
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(requestTimeout)
                    .header("Accept", "*/*")
                    .GET()
                    .build();
            // The body is discarded because only the status matters. Redirects are followed, so
            // the status is the final response's.
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            // Any status, including 4xx and 5xx, counts as reachable.
            report.reachable = true;
            report.httpStatus = response.statusCode();
        } catch (Exception error) {
            report.error = ApiException.messageOf(error);
            // The exception is swallowed into the report, so the interrupt flag is restored for
            // the caller.
            if (error instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        report.latencyMs = System.currentTimeMillis() - startedMs;
        return report;
    }
}
