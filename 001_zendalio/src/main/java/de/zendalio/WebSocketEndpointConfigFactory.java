/*
 * Creates a fresh server endpoint configuration for every handshake, using the configured path and
 * subprotocols. It stores the shared settings, the client address and the Origin header in the
 * user properties. The endpoint obtains its data only through these properties, because the
 * configurator builds the endpoint with its no-argument constructor.
 */
package de.zendalio;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Baut pro Handschlag eine {@link ServerEndpointConfig} und legt Kontext, Peer-Adresse und Origin
 * in deren User-Properties ab.
 */
final class WebSocketEndpointConfigFactory implements WebSocketConfigurator.EndpointConfigFactory {

  private final WebSocketConfig webSocketConfig;
  private final WebSocketSettings context;

  WebSocketEndpointConfigFactory(WebSocketConfig webSocketConfig, WebSocketSettings context) {
    this.webSocketConfig = webSocketConfig;
    this.context = context;
  }

  @Override
  public ServerEndpointConfig createConfig(HttpServletRequest request) {
    ServerEndpointConfig config =
        ServerEndpointConfig.Builder.create(WebSocketEndpoint.class, webSocketConfig.getPath())
            .subprotocols(webSocketConfig.getSubprotocols())
            .configurator(
                new ServerEndpointConfig.Configurator() {
                  @SuppressWarnings("unchecked")
                  @Override
                  public <T> T getEndpointInstance(Class<T> clazz) {
                    // Ignores the requested class and returns a new endpoint, so each connection
                    // gets its own instance.
                    return (T) new WebSocketEndpoint();
                  }
                })
            .build();
    Map<String, Object> userProperties = config.getUserProperties();
    userProperties.put(WebSocketSettings.CONTEXT_KEY, context);
    String remoteAddr = request.getRemoteAddr();
    // Address and Origin are stored only when present, so readers must expect those keys to be
    // missing. The settings object is stored every time.
    if (remoteAddr != null) {
      userProperties.put(WebSocketSettings.PEER_KEY, remoteAddr);
    }
    String origin = request.getHeader("Origin");
    if (origin != null) {
      userProperties.put(WebSocketSettings.ORIGIN_KEY, origin);
    }
    return config;
  }
}
