/*
 * Holds the settings of one relay endpoint: the path it is served on, the backend URI, the
 * subprotocols to offer, the session cap, the ping interval, the idle timeout and the logger. All
 * are set once in the constructor and read through package-private getters.
 */
package de.zendalio;

import java.net.URI;
import java.util.List;

/**
 * Settings of the second websocket endpoint: the path it is served on, the backend it relays to and the session
 * limits.
 */
final class WebSocketConfig {

  private final String path;
  private final URI endpointUri;
  /**
   * The list is stored as passed in, so changes the caller makes to it later show through
   * getSubprotocols.
   */
  private final List<String> subprotocols;
  private final int maxSessions;
  private final long pingInterval;
  private final long timeout;
  private final ModuleLogger logger;

  WebSocketConfig(String path, URI endpointUri, List<String> subprotocols, int maxSessions, long pingInterval,
      long timeout, ModuleLogger logger) {
    this.path = path;
    this.endpointUri = endpointUri;
    this.subprotocols = subprotocols;
    this.maxSessions = maxSessions;
    this.pingInterval = pingInterval;
    this.timeout = timeout;
    this.logger = logger;
  }

  String getPath() {
    return path;
  }

  URI getEndpointUri() {
    return endpointUri;
  }

  List<String> getSubprotocols() {
    return subprotocols;
  }

  int getMaxSessions() {
    return maxSessions;
  }

  long getPingInterval() {
    return pingInterval;
  }

  long getTimeout() {
    return timeout;
  }

  ModuleLogger getLogger() {
    return logger;
  }
}
