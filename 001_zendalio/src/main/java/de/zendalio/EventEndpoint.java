package de.zendalio;

import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Event channel endpoint, one per accepted connection. The client sends
 * hello, subscribe, unsubscribe and rpc frames and receives pushed frames.
 */
public final class EventEndpoint extends Endpoint {

	/**
	 * This connection's subscriber; created on open and registered with the
	 * {@link EventHub}.
	 */
	private volatile SocketConnection subscriber;

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		// Order: context check, auth check, registration, greeting, then the message handler.
		// Client frames are handled only once the handler is added.
		Map<String, Object> props = config.getUserProperties();
		EventContext ctx = (EventContext) props.get(EventContext.CTX_PROPERTY);
		if (ctx == null) {
			// No registered context -- nothing to serve
			closeQuietly(session, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "no event context");
			return;
		}

		ModuleLogger log = ctx.getLog();
		Object authAttr = props.get(EventContext.AUTH_PROPERTY);
		Principal auth = authAttr instanceof Principal ? (Principal) authAttr : null;
		Object httpSessionAttr = props.get(EventContext.HTTPSESSION_PROPERTY);
		HttpSession httpSession = httpSessionAttr instanceof HttpSession ? (HttpSession) httpSessionAttr : null;

		// Rejected connections close before any subscriber is set, so the later close callbacks
		// unregister nothing.
		if (auth == null || !auth.isAuthenticated()) {
			closeQuietly(session, CloseReason.CloseCodes.VIOLATED_POLICY, "unauthenticated");
			return;
		}

		SocketConnection connection = new SocketConnection(session, auth, httpSession, ctx);
		// Set before registration so that onClose and onError can find it and unregister it.
		this.subscriber = connection;
		EventHub.getInstance().register(connection);

		// Greeting is sent after registration
		connection.send(EventFrames.welcomeFrame(ctx.getVersion()));

		session.addMessageHandler(new MessageHandler.Whole<String>() {
			public void handleText(String text) {
				handleFrame(connection, ctx, text);
			}

			@Override
			public void onMessage(String text) {
				handleText(text);
			}
		});

		log.debugFormatted("WS event: OPEN account={} session={}", auth.getAccountId(), session.getId());
	}

	/**
	 * Handle one client frame. Unknown types are ignored; a malformed frame is
	 * logged and dropped without closing the connection.
	 */
	private void handleFrame(SocketConnection connection, EventContext ctx, String text) {
		try {
			Map<String, Object> frame = EventFrames.parseFrame(text);
			String type = EventFrames.readType(frame);
			// Frames that are not JSON objects, or have no string type, are dropped without a
			// reply.
			if (type == null) {
				return;
			}
			switch (type) {
				case EventFrames.TYPE_HELLO: {
					String version = EventFrames.readVersion(frame);
					// A hello without a version is accepted. A different version gets a reload
					// frame, but the connection stays open.
					if (version != null && !version.equals(ctx.getVersion())) {
						connection.send(EventFrames.reloadFrame("version mismatch"));
					}
					break;
				}
				case EventFrames.TYPE_SUBSCRIBE:
					// Missing or invalid topics arrive as an empty list.
					connection.subscribe(EventFrames.readTopics(frame));
					break;
				case EventFrames.TYPE_UNSUBSCRIBE:
					connection.unsubscribe(EventFrames.readTopics(frame));
					break;
				case EventFrames.TYPE_RPC:
					// Method call over the same channel
					EventHub.getInstance().dispatchRpc(connection, ctx,
							EventFrames.readId(frame), EventFrames.readRequest(frame));
					break;
				default:
					// Unknown client frame types are ignored
					break;
			}
		} catch (Throwable t) {
			// Drop the frame, keep the connection
			ctx.getLog().debugFormatted("WS event: bad client frame from session {}: {}",
					connection.getSession().getId(), t.toString());
		}
	}

	@Override
	public void onClose(Session session, CloseReason closeReason) {
		// The subscriber field stays set after unregistering.
		deregister();
	}

	@Override
	public void onError(Session session, Throwable thr) {
		// A transport error: close the connection and drop it from the hub
		SocketConnection connection = subscriber;
		if (connection != null) {
			connection.close(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "endpoint error");
			deregister();
		}
	}

	/** Remove this endpoint's subscriber from the {@link EventHub}. */
	private void deregister() {
		SocketConnection connection = subscriber;
		if (connection != null) {
			EventHub.getInstance().unregister(connection);
		}
	}

	/**
	 * Closes only an open session; exceptions from close are swallowed.
	 */
	private static void closeQuietly(Session session, CloseReason.CloseCodes code, String reason) {
		try {
			if (session != null && session.isOpen()) {
				session.close(new CloseReason(code, reason));
			}
		} catch (Exception ignored) {
			// Already closing/closed -- nothing further to do
		}
	}
}
