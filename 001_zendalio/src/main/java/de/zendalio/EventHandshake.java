package de.zendalio;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Builds the endpoint configuration for an event channel: resolves the
 * {@link Principal} from the one-time ticket parameter or, failing that, from
 * the HttpSession, and attaches it together with the {@link EventContext} to
 * the {@link ServerEndpointConfig} user properties.
 */
final class EventHandshake implements WebSocketConfigurator.EndpointConfigFactory {

	private static final String TICKET_PARAM = "ticket";
	// Session attribute keys read for the session fallback
	private static final String ACCOUNT_ID_ATTR = "accountid";
	private static final String ADMIN_ATTR = "loggedInAsAdmin";
	private static final String PERMISSIONS_ATTR = "permissions";

	private final String path;
	private final EventContext ctx;

	EventHandshake(String path, EventContext ctx) {
		this.path = path;
		this.ctx = ctx;
	}

	@Override
	public ServerEndpointConfig createConfig(HttpServletRequest req) {
		// 1) One-time ticket.
		Principal principal = null;
		// A ticket is tried first. A ticket that redeems to null falls through to the session.
		String ticket = req.getParameter(TICKET_PARAM);
		if (ticket != null) {
			principal = TicketStore.getInstance().redeem(ticket);
		}

		// 2) Session fallback.
		HttpSession session = req.getSession(false);
		if (principal == null) {
			principal = authFromSession(session);
		}

		ServerEndpointConfig cfg = ServerEndpointConfig.Builder
				.create(EventEndpoint.class, path)
				.configurator(new ServerEndpointConfig.Configurator() {
					@SuppressWarnings("unchecked")
					@Override
					public <T> T getEndpointInstance(Class<T> endpointClass) {
						// A fresh endpoint for each connection
						return (T) new EventEndpoint();
					}
				})
				.build();

		Map<String, Object> props = cfg.getUserProperties();
		props.put(EventContext.CTX_PROPERTY, ctx);
		if (principal != null) {
			props.put(EventContext.AUTH_PROPERTY, principal);
		}
		// The HttpSession is only exposed when no ticket was given
		if (session != null && principal != null && ticket == null) {
			props.put(EventContext.HTTPSESSION_PROPERTY, session);
		}
		return cfg;
	}

	/**
	 * Any exception while reading attributes gives null instead of failing the handshake. Missing
	 * attributes still yield a Principal with account 0, no admin flag and no permissions.
	 */
	private static Principal authFromSession(HttpSession session) {
		if (session == null) {
			return null;
		}
		try {
			int accountId = toAccountId(session.getAttribute(ACCOUNT_ID_ATTR));
			boolean admin = toAdminFlag(session.getAttribute(ADMIN_ATTR));
			Set<String> permissions = toPermissions(session.getAttribute(PERMISSIONS_ATTR));
			return new Principal(accountId, permissions, admin);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Numbers are narrowed with intValue; " 17 " parses to 17; anything else, including null,
	 * gives 0.
	 */
	private static int toAccountId(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException ignored) {
			}
		}
		return 0;
	}

	private static boolean toAdminFlag(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Only Boolean.TRUE or the string "true" in any case, with surrounding spaces ignored,
		// counts as admin.
		return value instanceof String && "true".equalsIgnoreCase(((String) value).trim());
	}

	/**
	 * Anything other than a Collection gives an empty set. Null elements are skipped, others are
	 * turned into strings, and duplicates collapse with first-seen order kept.
	 */
	private static Set<String> toPermissions(Object value) {
		Set<String> perms = new LinkedHashSet<>();
		if (value instanceof Collection<?>) {
			for (Object s : (Collection<?>) value) {
				if (s != null) {
					perms.add(String.valueOf(s));
				}
			}
		}
		return perms;
	}
}
