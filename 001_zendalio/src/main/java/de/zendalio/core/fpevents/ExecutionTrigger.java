package de.zendalio.core.fpevents;

import de.zendalio.Tagged;

/**
 * Source that triggers an execution.
 */
@Tagged
public enum ExecutionTrigger {
	/** Triggered by a matching FpEvent. */
	EVENT,
	/** Triggered by a timer. */
	TIMER,
	/** Triggered manually. */
	MANUAL,
	/** Triggered via API call. */
	API
}
