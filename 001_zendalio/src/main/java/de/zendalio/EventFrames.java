package de.zendalio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Frame builders + tolerant parser for the event channel wire protocol.
 * Pure (no container API). All builders emit a {@code LinkedHashMap}
 * serialized via {@link JsonUtils}.
 */
final class EventFrames {

	/**
	 * Sent to clients in the welcome frame.
	 */
	static final String PROTOCOL_VERSION = "1";

	/**
	 * Every frame carries its type under this key, e.g. {"t":"resync","topic":"x"}.
	 */
	static final String TYPE_KEY = "t";
	static final String TYPE_WELCOME = "welcome";
	static final String TYPE_EVENT = "event";
	static final String TYPE_RESYNC = "resync";
	static final String TYPE_REVOKED = "revoked";
	static final String TYPE_RELOAD = "reload";
	static final String TYPE_ERROR = "error";
	// RPC result and error frames
	static final String TYPE_RPC_RESULT = "rpc-result";
	static final String TYPE_RPC_ERROR = "rpc-error";

	// Client->server frame types
	static final String TYPE_HELLO = "hello";
	static final String TYPE_SUBSCRIBE = "subscribe";
	static final String TYPE_UNSUBSCRIBE = "unsubscribe";

	static final String TYPE_RPC = "rpc";
	private EventFrames() {
	}

	static String welcomeFrame(String moduleVersion) {
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put(TYPE_KEY, TYPE_WELCOME);
		frame.put("protocol", PROTOCOL_VERSION);
		frame.put("moduleVersion", moduleVersion);
		return serialize(frame);
	}

	/**
	 * Unlike the other builders, a serialization failure surfaces as the checked
	 * JsonOperationException; the payload is any caller-supplied object.
	 */
	static String eventFrame(String topic, long seq, Object payload) throws JsonOperationException {
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put(TYPE_KEY, TYPE_EVENT);
		frame.put("topic", topic);
		frame.put("seq", seq);
		frame.put("payload", payload);
		return JsonUtils.toJson(frame);
	}

	static String resyncFrame(String topic) {
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put(TYPE_KEY, TYPE_RESYNC);
		frame.put("topic", topic);
		return serialize(frame);
	}

	static String revokedFrame(String topic, String reason) {
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put(TYPE_KEY, TYPE_REVOKED);
		frame.put("topic", topic);
		frame.put("reason", reason);
		return serialize(frame);
	}

	static String reloadFrame(String reason) {
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put(TYPE_KEY, TYPE_RELOAD);
		frame.put("reason", reason);
		return serialize(frame);
	}

	/** Non-fatal error frame carrying a message. */
	static String errorFrame(String msg) {
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put(TYPE_KEY, TYPE_ERROR);
		frame.put("msg", msg);
		return serialize(frame);
	}

	/** Successful method result, correlated by the client-chosen {@code id}. */
	static String rpcResultFrame(String id, Object response) {
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put(TYPE_KEY, TYPE_RPC_RESULT);
		frame.put("id", id);
		frame.put("response", response);
		return serialize(frame);
	}

	/** Per-call failure -- {@code id} correlates. */
	static String rpcErrorFrame(String id, String msg) {
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put(TYPE_KEY, TYPE_RPC_ERROR);
		frame.put("id", id);
		frame.put("msg", msg);
		return serialize(frame);
	}

	/** Correlation id from an rpc frame; {@code null} if missing. */
	static String readId(Map<String, Object> frame) {
		Object v = frame == null ? null : frame.get("id");
		// Non-string ids are converted with String.valueOf, so result and error frames echo the id
		// as text.
		return v == null ? null : String.valueOf(v);
	}

	/** Request JSON string from an rpc frame; {@code null} if missing/not a string. */
	static String readRequest(Map<String, Object> frame) {
		Object v = frame == null ? null : frame.get("request");
		// The request must be a JSON string holding the call's text; an embedded object yields
		// null.
		return v instanceof String ? (String) v : null;
	}

	/**
	 * Turns a serialization failure into an unchecked IllegalStateException for the builders that
	 * declare no checked exception.
	 */
	private static String serialize(Map<String, Object> frame) {
		try {
			return JsonUtils.toJson(frame);
		} catch (JsonOperationException e) {
			throw new IllegalStateException("WS event frame serialization failed", e);
		}
	}

	// ---- client -> server frame parsing (tolerant) -------------------------

	/**
	 * Parse a client frame; returns {@code null} if it is not a JSON object
	 * and throws if it is not valid JSON.
	 */
	static Map<String, Object> parseFrame(String json) throws JsonOperationException {
		// For example, "[1]" gives null, while "{" throws.
		Object parsed = JsonUtils.fromJson(json, Map.class);
		return parsed instanceof Map ? (Map<String, Object>) parsed : null;
	}

	static String readType(Map<String, Object> frame) {
		Object v = frame == null ? null : frame.get(TYPE_KEY);
		return v instanceof String ? (String) v : null;
	}

	static String readVersion(Map<String, Object> frame) {
		Object v = frame == null ? null : frame.get("version");
		return v instanceof String ? (String) v : null;
	}

	/**
	 * Keeps non-blank strings in order, duplicates included; ["a"," ",3,"a"] gives ["a","a"]. A
	 * missing or non-list value gives an empty list.
	 */
	static List<String> readTopics(Map<String, Object> frame) {
		List<String> topics = new ArrayList<>();
		Object raw = frame == null ? null : frame.get("topics");
		if (raw instanceof List) {
			for (Object t : (List<?>) raw) {
				if (t instanceof String && !((String) t).isBlank()) {
					topics.add((String) t);
				}
			}
		}
		return topics;
	}
}
