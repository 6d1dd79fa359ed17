/*
 * Sends one outbound HTTP request described by an HttpRequestSpec and returns its status code and
 * body text. execute builds a fresh client, lets dispatch pick the GET, POST or PUT helper from
 * the spec's method, reads the response, and closes the response and then the client before
 * returning. POST and PUT share applyBody for their entity and headers, while GET only copies
 * headers.
 */
package de.zendalio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpExecutor {

	private final ModuleLogger log;

	@Autowired
	public HttpExecutor(ModuleLogger log) {
		this.log = log;
	}

	/**
	 * Takes the logger from the module environment instead of having it injected.
	 */
	public HttpExecutor(ModuleEnvironment moduleEnvironment) {
		this.log = moduleEnvironment.getLogger();
	}

	/**
	 * Returns null when the method is not GET, POST or PUT. Any IOException, including one from
	 * closing the client or response, is rethrown wrapped in a RuntimeException.
	 */
	public SimpleHttpResponse execute(HttpRequestSpec requestSpec) {
		// A new client is built on each call, so no connections or cookies carry over between
		// calls; try-with-resources closes it once the response has been read.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			try (CloseableHttpResponse httpResponse = dispatch(httpClient, requestSpec)) {
				// dispatch yields null for methods other than GET, POST and PUT;
				// try-with-resources does not call close on a null resource, so the null reaches
				// this check.
				if (httpResponse == null) {
					log.trace("response is null");
					return null;
				}
				final int code = httpResponse.getStatusLine().getStatusCode();
				// The body is read in full before the response closes; UTF-8 is used only when the
				// response entity declares no charset.
				final String body = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
				return new SimpleHttpResponse(code, body);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private CloseableHttpResponse dispatch(CloseableHttpClient httpClient, HttpRequestSpec requestSpec)
			throws IOException {
		switch (requestSpec.method) {
		case GET:
			return executeGet(httpClient, requestSpec);
		case POST:
			return executePost(httpClient, requestSpec);
		case PUT:
			return executePut(httpClient, requestSpec);
		}
		return null;
	}

	private CloseableHttpResponse executeGet(CloseableHttpClient httpClient, HttpRequestSpec requestSpec)
			throws IOException {
		HttpGet httpGet = new HttpGet(requestSpec.url);
		if (requestSpec.headers != null)
			requestSpec.headers.forEach(httpGet::setHeader);
		return httpClient.execute(httpGet);
	}

	private CloseableHttpResponse executePost(CloseableHttpClient httpClient, HttpRequestSpec requestSpec)
			throws IOException {
		HttpPost request = new HttpPost(requestSpec.url);
		applyBody(request, requestSpec);
		return httpClient.execute(request);
	}

	private CloseableHttpResponse executePut(CloseableHttpClient httpClient, HttpRequestSpec requestSpec)
			throws IOException {
		HttpPut request = new HttpPut(requestSpec.url);
		applyBody(request, requestSpec);
		return httpClient.execute(request);
	}

	private void applyBody(HttpEntityEnclosingRequestBase request, HttpRequestSpec requestSpec) {
		// Form data takes precedence: when formData is set the body is ignored, and a blank body
		// sends no entity at all.
		if (requestSpec.formData != null) {
			List<NameValuePair> nvps = new ArrayList<>();
			requestSpec.formData.forEach((k, v) -> nvps.add(new BasicNameValuePair(k, v)));
			request.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		} else if (StringUtils.isNotBlank(requestSpec.body)) {
			request.setEntity(new StringEntity(requestSpec.body, StandardCharsets.UTF_8));
		}
		// Headers are copied after the entity is set; with neither form data nor a body, POST and
		// PUT go out with headers only.
		if (requestSpec.headers != null)
			requestSpec.headers.forEach(request::setHeader);
	}
}
