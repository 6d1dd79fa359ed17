package de.zendalio;

/**
 * Failure of {@link ModuleQueryClient#query}, for example when the target does not answer in time.
 */
public class ModuleQueryException extends RuntimeException {
    /**
     * Unchecked, so callers of query need not declare it.
     */
    public ModuleQueryException(String message) {
        super(message);
    }
}
