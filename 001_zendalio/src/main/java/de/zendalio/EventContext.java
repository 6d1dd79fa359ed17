package de.zendalio;

/**
 * Per-endpoint state taken from a {@link WsEventRoute}: module id, version,
 * topic authorizer, mapper and the owning {@link ModuleLogger}.
 */
final class EventContext {

	/**
	 * Endpoint {@code userProperties} key carrying the {@link EventContext}
	 * (set by {@link EventHandshake}).
	 */
	static final String CTX_PROPERTY = "de.zendalio.core.websocket.event.ctx";

	/**
	 * Endpoint {@code userProperties} key carrying the authenticated
	 * {@link Principal}, attached during the handshake from the consumed
	 * ticket or the live HttpSession (set by {@link EventHandshake}).
	 */
	static final String AUTH_PROPERTY = "de.zendalio.core.websocket.event.auth";

	/**
	 * Endpoint {@code userProperties} key carrying the live HttpSession -- set
	 * ONLY on the ticket-less session-cookie path (set by
	 * {@link EventHandshake}).
	 */
	static final String HTTPSESSION_PROPERTY = "de.zendalio.core.websocket.event.httpsession";

	/**
	 * Read-only after construction; the handshake factory shares one instance with every
	 * connection it configures.
	 */
	private final String moduleId;
	private final String version;
	private final WsEventRoute.TopicAuthorizer topicAuthorizer;
	private final WsEventRoute.Mapper mapper;
	private final ModuleLogger log;

	/**
	 * The route's values are read once here.
	 */
	EventContext(WsEventRoute spec) {
		this.moduleId = spec.getModuleId();
		this.version = spec.getModuleVersion();
		this.topicAuthorizer = spec.getAuthorizer();
		this.mapper = spec.getMapper();
		this.log = spec.getLog();
	}

	String getModuleId() {
		return moduleId;
	}

	/**
	 * Sent in the welcome frame and compared with the version in a client hello.
	 */
	String getVersion() {
		return version;
	}

	WsEventRoute.TopicAuthorizer getTopicAuthorizer() {
		return topicAuthorizer;
	}

	WsEventRoute.Mapper getMapper() {
		return mapper;
	}

	ModuleLogger getLog() {
		return log;
	}
}
