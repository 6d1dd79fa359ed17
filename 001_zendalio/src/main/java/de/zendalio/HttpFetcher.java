/*
 * Performs one HTTP GET per call and returns the status code with the body as text, adding headers
 * from RequestHeaderBuilder only for configured hosts.
 */
package de.zendalio;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpFetcher {

    private final RequestHeaderBuilder headerProvider;

    @Autowired
    public HttpFetcher(RequestHeaderBuilder headerProvider) {
        this.headerProvider = headerProvider;
    }

    public HttpResponseData fetchUrl(HttpTarget target) throws IOException {
        // A new client is built and closed on every call, so no connections are reused.
        try (final CloseableHttpClient client = HttpClientBuilder.create().build()) {
            final HttpGet httpGet = new HttpGet(target.url);
            String host = httpGet.getURI().getHost();
            // Hostless URLs, or hosts that isConfiguredHost rejects against the primary and
            // secondary hosts, get no extra headers.
            if (host != null && JsonUtils.isConfiguredHost(host, ConfigValues.primaryHost, ConfigValues.secondaryHost)) {
                try {
                    // A Throwable here is swallowed and the request still goes out, possibly with
                    // only some headers set.
                    headerProvider.buildHeaders(null).forEach(httpGet::setHeader);
                } catch (Throwable ignored) {
                }
            }

            try (CloseableHttpResponse response = client.execute(httpGet)) {
                final int statusCode = response.getStatusLine().getStatusCode();
                // The body is read fully before the response closes; non-2xx statuses are returned
                // as data.
                final String responseMessage = EntityUtils.toString(response.getEntity());

                final HttpResponseData responseData = new HttpResponseData();
                responseData.responseCode = statusCode;
                responseData.message = responseMessage;

                return responseData;
            }
        }


    }
}
