package de.zendalio;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.CloseReason;

/**
 * The open event channel connections: publishes events to the connections subscribed to a topic
 * and answers their rpc frames.
 */
final class EventHub {

	private static final EventHub INSTANCE = new EventHub();

	private final Set<SocketConnection> connections = ConcurrentHashMap.newKeySet();
	/** Last sequence number sent per topic. */
	private final Map<String, AtomicLong> sequences = new ConcurrentHashMap<>();

	private EventHub() {
	}

	static EventHub getInstance() {
		return INSTANCE;
	}

	void register(SocketConnection connection) {
		connections.add(connection);
	}

	void unregister(SocketConnection connection) {
		connections.remove(connection);
	}

	/** Sends an event frame, numbered per topic, to every connection subscribed to the topic. */
	void publish(String topic, Object payload) throws JsonOperationException {
		long seq = sequences.computeIfAbsent(topic, t -> new AtomicLong()).incrementAndGet();
		String frame = EventFrames.eventFrame(topic, seq, payload);
		for (SocketConnection connection : connections) {
			if (connection.isSubscribed(topic)) {
				connection.send(frame);
			}
		}
	}

	/**
	 * Parses the request as an ActionRequest and maps it through the route; the response goes back
	 * in an rpc-result frame, an unreadable request or a failed call in an rpc-error frame.
	 */
	void dispatchRpc(SocketConnection connection, EventContext ctx, String id, String request) {
		ActionRequest actionRequest;
		try {
			actionRequest = ActionRequest.parse(request);
		} catch (JsonOperationException e) {
			actionRequest = null;
		}
		if (actionRequest == null) {
			connection.send(EventFrames.rpcErrorFrame(id, "invalid request"));
			return;
		}
		ctx.getMapper().map(actionRequest).whenComplete((response, error) -> {
			if (error == null) {
				connection.send(EventFrames.rpcResultFrame(id, response));
				return;
			}
			Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
			ctx.getLog().debugWithStack("WS event: rpc " + id + " failed", cause);
			connection.send(EventFrames.rpcErrorFrame(id,
					cause instanceof Exception ex ? ApiException.messageOf(ex) : cause.toString()));
		});
	}

	/** Closes the connections of a module whose channel is going away. */
	void closeAll(String moduleId) {
		for (SocketConnection connection : connections) {
			if (connection.getContext().getModuleId().equals(moduleId)) {
				connection.close(CloseReason.CloseCodes.GOING_AWAY, "module stopped");
				connections.remove(connection);
			}
		}
	}
}
