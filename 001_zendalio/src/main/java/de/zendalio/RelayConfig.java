package de.zendalio;

/**
 * Limits of one relay connection; the session cap doubles as the frame buffer size.
 */
final class RelayConfig {

	private final int maxSessions;

	RelayConfig(int maxSessions) {
		this.maxSessions = maxSessions;
	}

	int getMaxSessions() {
		return maxSessions;
	}
}
