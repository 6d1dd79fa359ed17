/*
 * Read-only pair of an HTTP status code and response body, both set only by the constructor.
 */
package de.zendalio;

@ApiModel
public class SimpleHttpResponse {
	private int statusCode;
	private String body;

	public SimpleHttpResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}
}
