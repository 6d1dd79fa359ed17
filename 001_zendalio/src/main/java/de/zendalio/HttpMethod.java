/*
 * Request verbs that an HttpRequestSpec can carry in its method field.
 */
package de.zendalio;

public enum HttpMethod {
	GET, POST, PUT
}
