/*
 * Holds values copied once from a WebSocketConfig, together with the container and scheduler, plus
 * a set of open sessions. The set is shared by every endpoint that receives this object. All
 * fields are fixed at construction, and only the contents of the session set change. The factory
 * passes this object to each endpoint under CONTEXT_KEY.
 */
package de.zendalio;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * Gemeinsame Ressourcen der WebSocket-Sessions; wird pro Handschlag als User-Property an die
 * Endpoint-Konfiguration weitergereicht.
 */
final class WebSocketSettings {

  /**
   * Keys for the endpoint config's user-properties map; the factory writes the context, peer and
   * origin entries.
   */
  static final String CONTEXT_KEY = "de.zendalio.core.websocket.ctx";
  static final String PEER_KEY = "de.zendalio.core.websocket.peer";
  static final String ORIGIN_KEY = "de.zendalio.core.websocket.origin";
  static final String LINK_KEY = "de.zendalio.core.websocket.link";

  private final WebSocketContainer container;
  private final ScheduledExecutorService executor;
  private final URI endpointUri;
  private final List<String> subprotocols;
  private final int maxSessions;
  private final long pingInterval;
  private final long timeout;
  private final ModuleLogger logger;
  /**
   * Backed by ConcurrentHashMap, so adds and removes from several threads are tolerated.
   * getSessions returns this live set itself, so callers change it directly.
   */
  private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

  WebSocketSettings(
      WebSocketContainer container, ScheduledExecutorService executor, WebSocketConfig config) {
    this.container = container;
    this.executor = executor;
    this.endpointUri = config.getEndpointUri();
    this.subprotocols = config.getSubprotocols();
    this.maxSessions = config.getMaxSessions();
    this.pingInterval = config.getPingInterval();
    this.timeout = config.getTimeout();
    this.logger = config.getLogger();
  }

  WebSocketContainer getContainer() {
    return container;
  }

  ScheduledExecutorService getExecutor() {
    return executor;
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

  Set<Session> getSessions() {
    return sessions;
  }
}
