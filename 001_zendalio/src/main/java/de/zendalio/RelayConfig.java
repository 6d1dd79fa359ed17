package de.zendalio;

/**
 * Limits of one relay connection: its session cap.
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
