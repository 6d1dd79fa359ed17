/*
 * Answers queries from other modules over the event bus. register builds a QueryDispatcher from
 * this module's id, name and version, the handlers, a JSON serializer for results and the static
 * seenQueries map, then subscribes it to ExecuteModuleQueryEvent. Each answer the dispatcher
 * returns is published, and non-OK outcomes are also logged at debug level. unregister drops the
 * subscription for that event class.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEventBus;
import de.zendalio.core.fpevents.events.common.ExecuteModuleQueryEvent;
import de.zendalio.core.fpevents.events.common.ModuleQueryAnsweredEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Answers module-to-module queries asked by other modules.
 */
@Component
public class QueryHandlerRegistrar {

    // Shared by every dispatcher created by this class.
    private static final Map<String, Long> seenQueries = new ConcurrentHashMap<>();

    private final FpEventBus eventBus;
    private final ModuleDescriptor context;
    private final ModuleLogger logger;

    @Autowired
    public QueryHandlerRegistrar(FpEventBus eventBus, ModuleDescriptor context, ModuleLogger logger) {
        this.eventBus = eventBus;
        this.context = context;
        this.logger = logger;
    }

    /**
     * Registers the handlers keyed by query name.
     */
    public void register(Map<String, QueryHandler> handlers) {
        QueryDispatcher dispatcher = new QueryDispatcher(
            new QueryDispatcher.Identity(
                context.getModuleId(),
                context.getModuleName(),
                context.getModuleVersion()),
            handlers,
            QueryHandlerRegistrar::serializeResult,
            seenQueries);
        // When dispatch yields an empty Optional nothing is published, so the asking module
        // receives no answer to that request.
        eventBus.subscribe(ExecuteModuleQueryEvent.class, request ->
            dispatcher.dispatch(request, System.currentTimeMillis()).ifPresent(response -> {
                if (response.outcome != ModuleQueryAnsweredEvent.Outcome.OK) {
                    logger.debug("Module query '" + request.query + "' from " + request.requesterModule
                        + ": " + response.outcome + " " + response.message);
                }
                eventBus.publish(response);
            }));
    }

    public void unregister() {
        eventBus.unsubscribe(ExecuteModuleQueryEvent.class);
    }

    private static String serializeResult(Object result) {
        try {
            return JsonUtils.toJson(result);
        } catch (JsonOperationException exception) {
            // The failure is rethrown unchecked with its cause kept, so a result that cannot be
            // turned into JSON surfaces as IllegalStateException.
            throw new IllegalStateException("result cannot be serialized: " + exception.getMessage(), exception);
        }
    }
}
