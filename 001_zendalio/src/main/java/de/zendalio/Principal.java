package de.zendalio;

import java.util.Set;

/**
 * The account behind an event channel connection, resolved at the handshake from a ticket or the
 * host's HTTP session. Account 0 stands for nobody signed in.
 */
record Principal(int accountId, Set<String> permissions, boolean admin) {

	boolean isAuthenticated() {
		return accountId > 0;
	}

	int getAccountId() {
		return accountId;
	}
}
