/*
 * Sends an install request to another module instance and blocks until the first matching answer
 * arrives or the timeout passes. Two local subscribers listen on the Accepted and Executed topics
 * of the global EventBus and share one CompletableFuture; each ignores events whose requestId
 * differs. The request is published only after both subscriptions exist, and the finally block
 * removes them on every path. The result holds the id, a status and at most one of the two answer
 * events.
 */
package de.zendalio;

import de.zendalio.InstallResult.ResponseStatus;
import de.zendalio.core.fpevents.FpEventBus;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventTopicSubscriber;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sendet einen {@link ExecuteModuleInstallation}-Request an eine andere Modulinstanz
 * (Executor) und wartet auf die erste Antwort:
 * {@link ModuleInstallationAcceptedEvent} oder {@link ModuleInstallationExecutedEvent}.
 * Kommt innerhalb des Timeouts keine Antwort, ergibt sich {@link ResponseStatus#NO_RESPONSE}.
 */
@Component
public class ModuleInstallRequester {

    public static final String REQUESTER_ID = "c2ccd2c1-d74b-48c4-a462-2c1b2eb97eb7";

    /**
     * 15000 ms is 15 s; sendAndAwait does not read this value itself and waits as long as its
     * timeoutMillis argument says.
     */
    public static final long RESPONSE_TIMEOUT_MILLIS = 15000L;

    private final ModuleLogger logger;
    private final FpEventBus eventBus;

    @Autowired
    public ModuleInstallRequester(ModuleLogger logger, FpEventBus eventBus) {
        this.logger = logger;
        this.eventBus = eventBus;
    }

    /**
     * Builds its own FpEventBus from the environment instead of taking a shared one.
     */
    public ModuleInstallRequester(ModuleEnvironment context) {
        this(context.getLogger(), new FpEventBus(context));
    }

    /**
     * Sendet den Request und blockiert bis Accepted/Executed oder bis zum Timeout.
     *
     * @param request       Request mit targetModuleId, targetVersion und executorModuleId.
     *                      requestId wird bei Bedarf gesetzt und steht danach auch im Ergebnis.
     * @param timeoutMillis wie lange auf die Antwort gewartet wird
     */
    public InstallResult sendAndAwait(ExecuteModuleInstallation request, long timeoutMillis) {
        // The request object itself is changed, so the caller sees the generated id on it as well
        // as in the result.
        if (StringUtils.isBlank(request.requestId)) {
            request.requestId = UUID.randomUUID().toString();
        }
        // Effectively final copy that both subscriber lambdas capture for matching.
        final String requestId = request.requestId;

        // Whichever subscriber matches first completes it; later complete calls have no effect. If
        // Accepted arrives first, the result is ACCEPTED and a later Executed event is dropped.
        CompletableFuture<InstallResult> future = new CompletableFuture<>();
        String acceptedTopic = topicOf(ModuleInstallationAcceptedEvent.class);
        String executedTopic = topicOf(ModuleInstallationExecutedEvent.class);

        // The payload is cast to String and parsed as JSON; a parse failure yields null, so a
        // malformed message is logged and skipped rather than ending the wait.
        EventTopicSubscriber acceptedSubscriber = (topic, data) -> {
            ModuleInstallationAcceptedEvent evt = deserialize((String) data, ModuleInstallationAcceptedEvent.class);
            if (evt != null && requestId.equals(evt.requestId)) {
                InstallResult result = createResult(requestId, ResponseStatus.ACCEPTED);
                result.accepted = evt;
                future.complete(result);
            }
        };
        // Same matching as above, but an Executed event gives FINISHED, even when that event
        // reports a rejection.
        EventTopicSubscriber executedSubscriber = (topic, data) -> {
            ModuleInstallationExecutedEvent evt = deserialize((String) data, ModuleInstallationExecutedEvent.class);
            if (evt != null && requestId.equals(evt.requestId)) {
                InstallResult result = createResult(requestId, ResponseStatus.FINISHED);
                result.executed = evt;
                future.complete(result);
            }
        };

        // Strong references: the EventBus is weak by default and these subscribers are locals.
        EventBus.subscribeStrongly(acceptedTopic, acceptedSubscriber);
        EventBus.subscribeStrongly(executedTopic, executedSubscriber);
        try {
            // Publishing after subscribing means a reply that comes back quickly still finds both
            // listeners.
            eventBus.publish(request);
            // With timeoutMillis 15000 this blocks for at most 15 s.
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.info("ExecuteModuleInstallation " + requestId + ": no answer from " + request.executorModuleId);
            return createResult(requestId, ResponseStatus.NO_RESPONSE);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            return createResult(requestId, ResponseStatus.NO_RESPONSE);
        } catch (Exception e) {
            // Also covers failures while publishing; every failure path returns NO_RESPONSE with
            // both event fields null.
            logger.errorException(e);
            return createResult(requestId, ResponseStatus.NO_RESPONSE);
        } finally {
            // The listeners are strongly referenced, so without these calls each sendAndAwait
            // would leave two more subscribers on the bus.
            EventBus.unsubscribe(acceptedTopic, acceptedSubscriber);
            EventBus.unsubscribe(executedTopic, executedSubscriber);
        }
    }

    private static String topicOf(Class<?> clazz) {
        return FpEventBus.toTopic(FpEventBus.eventNameOf(clazz));
    }

    private <T> T deserialize(String value, Class<T> clazz) {
        try {
            return JsonUtils.fromJson(value, clazz);
        } catch (Exception e) {
            logger.errorException(e);
            return null;
        }
    }

    /**
     * Event fields stay null; the callers fill in at most one of them.
     */
    private static InstallResult createResult(String requestId, ResponseStatus status) {
        InstallResult result = new InstallResult();
        result.requestId = requestId;
        result.status = status;
        return result;
    }
}
