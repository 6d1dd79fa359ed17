/*
 * Public-field data holder describing one HTTP request and its payload.
 */
package de.zendalio;

import java.util.Map;

@ApiModel
public class HttpRequestSpec {
	public HttpMethod method;
	public Map<String, String> headers;
	public String url;
	public String body;
	public Map<String, String> formData;
}
