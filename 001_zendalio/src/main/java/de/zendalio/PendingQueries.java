package de.zendalio;

import de.zendalio.core.fpevents.events.common.ModuleQueryAnsweredEvent;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Correlates {@link ModuleQueryAnsweredEvent answers} with the request that is waiting for them.
 *
 * <p>An answer whose <code>queryId</code> no one waits for any longer is simply ignored.</p>
 */
final class PendingQueries {
    private final Map<String, CompletableFuture<ModuleQueryAnsweredEvent>> futures = new ConcurrentHashMap<>();

    /**
     * @throws IllegalStateException on an already registered <code>queryId</code>.
     */
    CompletableFuture<ModuleQueryAnsweredEvent> register(String queryId) {
        CompletableFuture<ModuleQueryAnsweredEvent> future = new CompletableFuture<>();
        // putIfAbsent makes the check and insert atomic. A reused id throws instead of replacing a
        // waiting future.
        if (futures.putIfAbsent(queryId, future) != null) {
            throw new IllegalStateException("query id in use: " + queryId);
        }
        return future;
    }

    /**
     * @return whether a waiting request was answered.
     */
    boolean complete(ModuleQueryAnsweredEvent event) {
        // A null event or an event without an id is ignored.
        if (event == null || event.queryId == null) {
            return false;
        }
        // Removing before completing lets only the first answer for an id count. Duplicates find
        // nothing and return false.
        CompletableFuture<ModuleQueryAnsweredEvent> future = futures.remove(event.queryId);
        return future != null && future.complete(event);
    }

    /**
     * Lets go of a waiting request.
     */
    void cancel(String queryId) {
        // A no-op if the answer already arrived or the id was never registered.
        futures.remove(queryId);
    }

    int size() {
        return futures.size();
    }
}
