package de.zendalio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One-time tickets for the event channel handshake: a ticket issued for a {@link Principal} is
 * redeemed once, then it is gone.
 */
final class TicketStore {

	private static final TicketStore INSTANCE = new TicketStore();

	private final Map<String, Principal> tickets = new ConcurrentHashMap<>();

	private TicketStore() {
	}

	static TicketStore getInstance() {
		return INSTANCE;
	}

	String issue(Principal principal) {
		String ticket = UUID.randomUUID().toString();
		tickets.put(ticket, principal);
		return ticket;
	}

	/** The ticket's principal, or null for an unknown or already redeemed ticket. */
	Principal redeem(String ticket) {
		return tickets.remove(ticket);
	}
}
