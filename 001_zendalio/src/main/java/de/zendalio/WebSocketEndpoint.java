/*
 * Relays one client websocket session to a backend websocket. On open it admits the session under
 * the session cap and connects to the backend as a client. It then forwards every text and binary
 * frame from the client to the backend and, when an interval is set, pings the client at a fixed
 * rate. The settings come from the user properties under WebSocketSettings.CONTEXT_KEY. On close
 * the session leaves their session set, the pings stop and the relay channel closes.
 */
package de.zendalio;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Client side of the second websocket endpoint: opens a relay to the configured backend and forwards the client's
 * frames to it; the backend's frames come back through {@link RelayEndpoint}.
 */
public final class WebSocketEndpoint extends Endpoint {

  /**
   * Set in onOpen once the session is admitted. It stays null for a refused session, which onClose
   * checks before closing.
   */
  private RelayChannel channel;
  private ScheduledFuture<?> pings;

  @Override
  public void onOpen(Session session, EndpointConfig config) {
    WebSocketSettings settings = (WebSocketSettings) config.getUserProperties().get(WebSocketSettings.CONTEXT_KEY);
    // With a cap of 2 and two sessions in the set, a third is closed with TRY_AGAIN_LATER and
    // never added.
    if (settings.getSessions().size() >= settings.getMaxSessions()) {
      closeQuietly(session, new CloseReason(CloseReason.CloseCodes.TRY_AGAIN_LATER, "too many sessions"));
      return;
    }
    // Added before the backend connect, so the session counts toward the cap while the connect is
    // pending and after it fails.
    settings.getSessions().add(session);
    session.setMaxIdleTimeout(settings.getTimeout());
    channel = new RelayChannel(new RelayPeer(session));
    try {
      ClientEndpointConfig backendConfig =
          ClientEndpointConfig.Builder.create().preferredSubprotocols(settings.getSubprotocols()).build();
      // connectToServer blocks until the backend answers or fails. The backend's frames reach the
      // client through RelayEndpoint on the same channel.
      channel.setBackend(settings.getContainer().connectToServer(
          new RelayEndpoint(channel, new RelayConfig(settings.getMaxSessions())), backendConfig,
          settings.getEndpointUri()));
    } catch (Exception e) {
      settings.getLogger().errorException(e);
      // On failure no handlers or pings are set up; closing the channel ends the client session as
      // well.
      channel.close(new CloseReason(CloseReason.CloseCodes.TRY_AGAIN_LATER, "backend unavailable"));
      return;
    }
    RelayPeer backend = new RelayPeer(channel.getBackend());
    session.addMessageHandler(new MessageHandler.Whole<String>() {
      @Override
      public void onMessage(String text) {
        backend.send(text);
      }
    });
    session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
      @Override
      public void onMessage(ByteBuffer data) {
        backend.send(data);
      }
    });
    // A zero or negative interval turns pings off. The first ping goes out one interval after
    // open, in milliseconds.
    if (settings.getPingInterval() > 0) {
      pings = settings.getExecutor().scheduleAtFixedRate(() -> {
        try {
          // Exceptions are swallowed because an exception thrown from a fixed-rate task would
          // cancel all later pings.
          session.getAsyncRemote().sendPing(ByteBuffer.allocate(0));
        } catch (Exception ignored) {
        }
      }, settings.getPingInterval(), settings.getPingInterval(), TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void onClose(Session session, CloseReason closeReason) {
    // Read from the session's own user properties. When they are absent, the session set is left
    // as it is.
    WebSocketSettings settings = (WebSocketSettings) session.getUserProperties().get(WebSocketSettings.CONTEXT_KEY);
    if (settings != null) {
      settings.getSessions().remove(session);
    }
    if (pings != null) {
      // false lets a ping that is already running finish.
      pings.cancel(false);
    }
    if (channel != null) {
      channel.close(closeReason);
    }
  }

  private static void closeQuietly(Session session, CloseReason reason) {
    try {
      session.close(reason);
    } catch (Exception ignored) {
    }
  }
}
