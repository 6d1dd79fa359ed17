package de.zendalio;

import java.nio.ByteBuffer;

import javax.websocket.Session;

/**
 * One side of a relay: frames sent here go out on its websocket session.
 */
final class RelayPeer {

	private final Session session;

	RelayPeer(Session session) {
		this.session = session;
	}

	Session getSession() {
		return session;
	}

	void send(String text) {
		if (session.isOpen()) {
			session.getAsyncRemote().sendText(text);
		}
	}

	void send(ByteBuffer data) {
		if (session.isOpen()) {
			session.getAsyncRemote().sendBinary(data);
		}
	}
}
