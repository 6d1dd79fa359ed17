package de.zendalio;

import de.zendalio.core.fpevents.FpEventBus;
import de.zendalio.core.fpevents.events.common.ExecuteModuleQueryEvent;
import de.zendalio.core.fpevents.events.common.ModuleQueryAnsweredEvent;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Client side of the query mechanism: asks exactly one target module a question and waits for the answer.
 *
 * <p>A target that does not answer is given up on after the {@link Duration} passed to {@link #query}.</p>
 */
@Component
public class ModuleQueryClient {
    /**
     * Static, so one subscription completes the futures of every client instance.
     */
    static final PendingQueries pendingQueries = new PendingQueries();
    private static final ReentrantLock queryLock = new ReentrantLock();

    private final FpEventBus eventBus;
    private final ModuleDescriptor context;
    private final ModuleLogger logger;

    @Autowired
    public ModuleQueryClient(FpEventBus eventBus, ModuleDescriptor context, ModuleLogger logger) {
        this.eventBus = eventBus;
        this.context = context;
        this.logger = logger;
    }

    /**
     * Asks the module with the given <code>targetModuleId</code> and waits for the answer.
     *
     * <p>If the target does not answer within <code>timeout</code>, this method throws a
     * {@link ModuleQueryException} with a German message.</p>
     *
     * @param targetModuleId module UUID of the target. No fuzzy matching is done here.
     * @param query          name of the query.
     * @param arguments      arguments for the query. A non-blank String is passed through untouched,
     *                       <code>null</code> or a blank String becomes <code>{}</code>.
     *                       Everything else is serialized to JSON.
     * @param timeout        how long to wait for the answer.
     * @return the answer of the target.
     */
    public ModuleQueryAnsweredEvent query(String targetModuleId, String query, Object arguments, Duration timeout) {
        ensureRegistered();

        ExecuteModuleQueryEvent request = new ExecuteModuleQueryEvent();
        request.queryId = UUID.randomUUID().toString();
        request.targetModuleId = targetModuleId;
        request.query = query;
        request.arguments = serializeArguments(arguments);
        request.requesterModuleId = context.getModuleId();
        request.requesterModule = context.getModuleName();
        // An absolute epoch-millis deadline for the target. The local wait below uses the same
        // timeout.
        request.deadline = System.currentTimeMillis() + timeout.toMillis();

        // Registered before publishing so an answer delivered synchronously during publish finds
        // its future.
        CompletableFuture<ModuleQueryAnsweredEvent> pending = pendingQueries.register(request.queryId);
        try {
            eventBus.publish(request);
            return pending.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException exception) {
            logger.debug("Module query '" + query + "' to " + targetModuleId + " timed out after " + timeout);
            // toSeconds truncates, so a 1500 ms timeout is reported as 1 second.
            throw new ModuleQueryException("Das Modul hat nicht innerhalb von " + timeout.toSeconds()
                + " Sekunden geantwortet. Es ist vermutlich nicht installiert, deaktiviert oder in einer Version, "
                + "die diese Abfrage noch nicht kennt.");
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that get() cleared.
            Thread.currentThread().interrupt();
            throw new ModuleQueryException("Die Abfrage wurde abgebrochen.");
        } catch (ExecutionException exception) {
            throw new IllegalStateException("module query failed", exception.getCause());
        } finally {
            // Always removes the entry so timed-out queries do not accumulate. A late answer then
            // finds no future and is ignored.
            pendingQueries.cancel(request.queryId);
        }
    }

    // Answers are matched per query id, so the listener is wired up once, the first time it is needed.
    private void ensureRegistered() {
        // Unlocked fast path. The lock and recheck below keep concurrent first callers from
        // subscribing twice. The lock is static to match the static registry.
        if (eventBus.isSubscribed(ModuleQueryAnsweredEvent.class)) {
            return;
        }
        queryLock.lock();
        try {
            if (!eventBus.isSubscribed(ModuleQueryAnsweredEvent.class)) {
                eventBus.subscribeSync(ModuleQueryAnsweredEvent.class, pendingQueries::complete);
            }
        } finally {
            queryLock.unlock();
        }
    }

    /**
     * A non-blank String is assumed to already be JSON and is sent unchanged. Whitespace-only
     * strings become "{}".
     */
    private static String serializeArguments(Object arguments) {
        if (arguments == null) {
            return "{}";
        }
        if (arguments instanceof String string) {
            return string.isBlank() ? "{}" : string;
        }
        try {
            return JsonUtils.toJson(arguments);
        } catch (JsonOperationException exception) {
            // Thrown before any future is registered or anything is published.
            throw new IllegalArgumentException("arguments cannot be serialized: " + exception.getMessage(), exception);
        }
    }
}
