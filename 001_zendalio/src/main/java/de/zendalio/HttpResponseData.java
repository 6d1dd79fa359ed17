/*
 * Serialized GET result: HTTP status code and the body text.
 */
package de.zendalio;

@SerializedData
public class HttpResponseData {
    public int responseCode;
    public String message;
}
