package de.zendalio;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * Joins a client session to its backend session; closing the channel closes both.
 */
final class RelayChannel {

	private volatile RelayPeer peer;
	private volatile Session backend;

	RelayChannel(RelayPeer peer) {
		this.peer = peer;
	}

	/** The client side, which receives the backend's frames. */
	RelayPeer getPeer() {
		return peer;
	}

	void setBackend(Session backend) {
		this.backend = backend;
	}

	Session getBackend() {
		return backend;
	}

	void close(CloseReason reason) {
		RelayPeer client = peer;
		peer = null;
		closeQuietly(client != null ? client.getSession() : null, reason);
		closeQuietly(backend, reason);
	}

	private static void closeQuietly(Session session, CloseReason reason) {
		if (session != null && session.isOpen()) {
			try {
				session.close(reason);
			} catch (IOException | IllegalStateException ignored) {
			}
		}
	}
}
