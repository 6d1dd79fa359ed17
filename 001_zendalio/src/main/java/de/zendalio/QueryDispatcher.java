package de.zendalio;

import de.zendalio.core.fpevents.events.common.ExecuteModuleQueryEvent;
import de.zendalio.core.fpevents.events.common.ModuleQueryAnsweredEvent;
import de.zendalio.core.fpevents.events.common.ModuleQueryAnsweredEvent.Outcome;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Turns one {@link ExecuteModuleQueryEvent} into the answer of this module, if it has to answer at all.
 */
class QueryDispatcher {

    /** Identity of the answering module, written into every answer. */
    record Identity(String moduleId, String moduleName, long moduleVersion) {
    }

    private final Identity identity;
    private final Map<String, QueryHandler> handlers;
    private final Function<Object, String> serializer;
    /** Query id to deadline of the queries already answered, shared by all dispatchers. */
    private final Map<String, Long> seenQueries;

    QueryDispatcher(Identity identity, Map<String, QueryHandler> handlers, Function<Object, String> serializer,
                    Map<String, Long> seenQueries) {
        this.identity = identity;
        this.handlers = handlers;
        this.serializer = serializer;
        this.seenQueries = seenQueries;
    }

    /**
     * @return the answer; empty when the query is for another module, was seen before or is past its deadline
     */
    Optional<ModuleQueryAnsweredEvent> dispatch(ExecuteModuleQueryEvent request, long now) {
        if (request == null || identity.moduleId() == null || !identity.moduleId().equals(request.targetModuleId)) {
            return Optional.empty();
        }
        // Entries past their deadline can't come back as valid requests, so they are dropped.
        seenQueries.values().removeIf(deadline -> deadline < now);
        if (request.deadline < now) {
            return Optional.empty();
        }
        if (request.queryId == null || seenQueries.putIfAbsent(request.queryId, request.deadline) != null) {
            return Optional.empty();
        }
        QueryHandler handler = request.query != null ? handlers.get(request.query) : null;
        if (handler == null) {
            return Optional.of(answer(request, Outcome.UNKNOWN_QUERY, null, "unknown query: " + request.query));
        }
        try {
            String result = serializer.apply(handler.handle(request.arguments));
            return Optional.of(answer(request, Outcome.OK, result, null));
        } catch (RefusalException refusal) {
            return Optional.of(answer(request, refusal.getOutcome(), null, refusal.getMessage()));
        } catch (Exception e) {
            return Optional.of(answer(request, Outcome.FAILED, null, e.getMessage()));
        }
    }

    private ModuleQueryAnsweredEvent answer(ExecuteModuleQueryEvent request, Outcome outcome, String result, String message) {
        ModuleQueryAnsweredEvent answer = new ModuleQueryAnsweredEvent();
        answer.queryId = request.queryId;
        answer.moduleId = identity.moduleId();
        answer.module = identity.moduleName();
        answer.moduleVersion = identity.moduleVersion();
        answer.outcome = outcome;
        answer.result = result;
        answer.message = message;
        return answer;
    }
}
