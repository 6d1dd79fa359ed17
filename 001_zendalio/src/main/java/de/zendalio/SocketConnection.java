package de.zendalio;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * One accepted event channel connection: its websocket session, account, HTTP session (session
 * path only), context and subscribed topics.
 */
final class SocketConnection {

	private final Session session;
	private final Principal principal;
	private final HttpSession httpSession;
	private final EventContext ctx;
	private final Set<String> topics = ConcurrentHashMap.newKeySet();

	SocketConnection(Session session, Principal principal, HttpSession httpSession, EventContext ctx) {
		this.session = session;
		this.principal = principal;
		this.httpSession = httpSession;
		this.ctx = ctx;
	}

	/**
	 * Sends one frame. The container's basic remote takes one message at a time, so sends are
	 * serialized; a failed send is logged and dropped.
	 */
	void send(String frame) {
		synchronized (session) {
			try {
				if (session.isOpen()) {
					session.getBasicRemote().sendText(frame);
				}
			} catch (IOException | IllegalStateException e) {
				ctx.getLog().debugFormatted("WS event: send to session {} failed: {}", session.getId(), e.toString());
			}
		}
	}

	/** Topics the route's authorizer refuses are answered with a revoked frame instead. */
	void subscribe(List<String> requested) {
		for (String topic : requested) {
			if (ctx.getTopicAuthorizer().mayAccess(principal, topic)) {
				topics.add(topic);
			} else {
				send(EventFrames.revokedFrame(topic, "forbidden"));
			}
		}
	}

	void unsubscribe(List<String> requested) {
		topics.removeAll(requested);
	}

	boolean isSubscribed(String topic) {
		return topics.contains(topic);
	}

	void close(CloseReason.CloseCodes code, String reason) {
		try {
			if (session.isOpen()) {
				session.close(new CloseReason(code, reason));
			}
		} catch (IOException ignored) {
			// Already closing
		}
	}

	Session getSession() {
		return session;
	}

	EventContext getContext() {
		return ctx;
	}
}
