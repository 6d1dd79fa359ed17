package de.zendalio;

import java.nio.ByteBuffer;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Endpoint on the backend connection: every received text and binary frame
 * is forwarded to the relay channel's current peer.
 */
final class RelayEndpoint extends Endpoint {

	private final RelayChannel channel;
	private final RelayConfig config;

	RelayEndpoint(RelayChannel channel, RelayConfig config) {
		this.channel = channel;
		this.config = config;
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		// Buffer caps are byte sizes: the backend's frames may be as large as the client's session takes
		session.setMaxTextMessageBufferSize(channel.getPeer().getSession().getMaxTextMessageBufferSize());
		session.setMaxBinaryMessageBufferSize(channel.getPeer().getSession().getMaxBinaryMessageBufferSize());
		session.addMessageHandler(new MessageHandler.Whole<String>() {
			public void handleText(String text) {
				RelayPeer peer = channel.getPeer();
				// The peer is looked up per frame, so a replaced peer receives later frames.
				// Frames that arrive while no peer is set are dropped.
				if (peer != null)
					peer.send(text);
			}

			@Override
			public void onMessage(String text) {
				handleText(text);
			}
		});
		session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
			public void handleBinary(ByteBuffer data) {
				RelayPeer peer = channel.getPeer();
				if (peer != null)
					peer.send(data);
			}

			@Override
			public void onMessage(ByteBuffer data) {
				handleBinary(data);
			}
		});
	}

	@Override
	public void onClose(Session session, CloseReason closeReason) {
		// The channel is closed with the backend's own close reason.
		channel.close(closeReason);
	}

	@Override
	public void onError(Session session, Throwable thr) {
		// Every backend error closes the whole channel as an abnormal close; the throwable itself
		// is not passed on.
		channel.close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "backend error"));
	}
}
