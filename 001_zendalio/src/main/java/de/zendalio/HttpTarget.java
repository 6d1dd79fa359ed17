/*
 * Serialized input for HttpFetcher naming the URL to GET.
 */
package de.zendalio;

@SerializedData
public class HttpTarget {
    public String url;
}
