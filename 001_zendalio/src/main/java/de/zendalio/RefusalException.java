package de.zendalio;

import de.zendalio.core.fpevents.events.common.ModuleQueryAnsweredEvent;

/**
 * A handler refused the query on purpose instead of running into an error.
 *
 * <p>The refusal carries its own {@link #getOutcome() outcome}.</p>
 */
public class RefusalException extends RuntimeException {
    private final ModuleQueryAnsweredEvent.Outcome outcome;

    /**
     * @param outcome a failure outcome, must not be <code>null</code> or {@link ModuleQueryAnsweredEvent.Outcome#OK}.
     */
    public RefusalException(ModuleQueryAnsweredEvent.Outcome outcome, String message) {
        // super() must come first, so validation follows it. Because of that check, getOutcome
        // never returns null or OK.
        super(message);
        if (outcome == null || outcome == ModuleQueryAnsweredEvent.Outcome.OK) {
            throw new IllegalArgumentException("a refusal needs an outcome other than OK");
        }
        this.outcome = outcome;
    }

    public ModuleQueryAnsweredEvent.Outcome getOutcome() {
        return outcome;
    }
}
