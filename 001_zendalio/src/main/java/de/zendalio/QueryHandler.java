package de.zendalio;

/**
 * Handles a single query name of a module.
 *
 * <p>The arguments are handed in as JSON. The result is returned as an Object.</p>
 */
@FunctionalInterface
public interface QueryHandler {
    /**
     * The returned object is serialized to JSON by the registrar, so it must be serializable.
     */
    Object handle(String argumentsJson) throws Exception;
}
