/*
 * Tests messaging between modules on the FpEventBus. QueryDispatcher is called directly with a
 * fixed handler table and a caller-supplied clock. A query goes between two module environments
 * through a QueryHandlerRegistrar and a ModuleQueryClient on separate buses. An Execute* event
 * reaches both a sync and an async subscriber. A classpath scan checks that each @FpEvent class
 * reads back from its own JSON and maps to the same topic both ways. HANDLERS is shared by the
 * dispatcher and the round-trip tests.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.module.core.model.Module;
import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;
import de.zendalio.core.fpevents.FpEventBus;
import de.zendalio.core.fpevents.events.common.ExecuteModuleQueryEvent;
import de.zendalio.core.fpevents.events.common.ModuleQueryAnsweredEvent;
import de.zendalio.core.fpevents.events.common.ModuleQueryAnsweredEvent.Outcome;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/** Events between modules over the FpEventBus: module queries, Execute* events, every event class as JSON. */
class FpEventsTest {

    /**
     * echo returns its arguments wrapped in a map, secret refuses with NOT_LICENSED through
     * RefusalException, and broken throws an unchecked exception so the dispatcher reports FAILED.
     */
    private static final Map<String, QueryHandler> HANDLERS = Map.of("echo", arguments -> Map.of("echo", arguments),
            "secret", arguments -> {
                throw new RefusalException(Outcome.NOT_LICENSED, "no licence");
            }, "broken", arguments -> {
                throw new IllegalStateException("boom");
            });

    private final ModulesHost host = new ModulesHost();

    /**
     * The arguments are fixed JSON text; the deadline is compared with the "now" value that
     * dispatch receives.
     */
    private static ExecuteModuleQueryEvent request(String id, String target, String query, long deadline) {
        ExecuteModuleQueryEvent request = new ExecuteModuleQueryEvent();
        request.queryId = id;
        request.targetModuleId = target;
        request.query = query;
        request.arguments = "{\"a\":1}";
        request.deadline = deadline;
        return request;
    }

    @Test
    void dispatcherOutcomes() {
        // The result serializer is String::valueOf, so results come out as Map.toString, e.g.
        // "{echo={\"a\":1}}"; the ConcurrentHashMap holds the query ids already seen.
        QueryDispatcher dispatcher = new QueryDispatcher(new QueryDispatcher.Identity("crm", "Crm", 4), HANDLERS,
                String::valueOf, new ConcurrentHashMap<>());
        ModuleQueryAnsweredEvent ok = dispatcher.dispatch(request("q1", "crm", "echo", 2000), 1000).orElseThrow();
        assertEquals(Outcome.OK, ok.outcome);
        assertEquals("{echo={\"a\":1}}", ok.result);
        assertEquals(4, ok.moduleVersion);
        // Sending q1 again gives no answer at all, so each query id is handled once.
        assertEquals(Optional.empty(), dispatcher.dispatch(request("q1", "crm", "echo", 2000), 1000), "duplicate");
        // A query for another module id is ignored without an answer.
        assertEquals(Optional.empty(), dispatcher.dispatch(request("q2", "other", "echo", 2000), 1000), "other module");
        // A deadline of 999 is before now (1000), so the query is dropped; 2000 passes.
        assertEquals(Optional.empty(), dispatcher.dispatch(request("q3", "crm", "echo", 999), 1000), "past deadline");
        // A refusal is still answered, with the outcome and message taken from the exception.
        ModuleQueryAnsweredEvent refused = dispatcher.dispatch(request("q4", "crm", "secret", 2000), 1000).orElseThrow();
        assertEquals(Outcome.NOT_LICENSED, refused.outcome);
        assertEquals("no licence", refused.message);
        assertEquals(Outcome.FAILED, dispatcher.dispatch(request("q5", "crm", "broken", 2000), 1000).orElseThrow().outcome);
        // An unknown query name is answered with UNKNOWN_QUERY, unlike a wrong target, which gets
        // no answer.
        assertEquals(Outcome.UNKNOWN_QUERY, dispatcher.dispatch(request("q6", "crm", "nope", 2000), 1000).orElseThrow().outcome);
    }

    @Test
    void queryBetweenTwoModulesAndTimeout() {
        Module asker = host.module("Asker", 1);
        Module crm = host.module("Crm", 4);
        ModuleEnvironment askerEnv = host.env(host.instance(asker, "Asker", true));
        ModuleEnvironment crmEnv = host.env(host.instance(crm, "Crm", true));
        // The handlers sit on Crm's bus and the client on Asker's bus, so the answer has to cross
        // between the two environments of one host.
        var registrar = new QueryHandlerRegistrar(new FpEventBus(crmEnv), new ModuleDescriptor(crmEnv), crmEnv.getLogger());
        registrar.register(HANDLERS);
        var client = new ModuleQueryClient(new FpEventBus(askerEnv), new ModuleDescriptor(askerEnv), askerEnv.getLogger());
        try {
            ModuleQueryAnsweredEvent answer = client.query(crm.getId(), "echo", Map.of("a", 1), Duration.ofSeconds(5));
            assertEquals(Outcome.OK, answer.outcome);
            // Over the bus the result is JSON rather than toString; the arguments arrive as a
            // string, so the echo value is escaped JSON text.
            assertEquals("{\"echo\":\"{\\\"a\\\":1}\"}", answer.result);
            // Asker has no registered handlers, so nothing answers and the client gives up after
            // 300 ms.
            ModuleQueryException timeout = assertThrows(ModuleQueryException.class,
                    () -> client.query(asker.getId(), "echo", null, Duration.ofMillis(300)));
            // The 300 ms timeout appears as 0 in the message.
            assertTrue(timeout.getMessage().contains("nicht innerhalb von 0 Sekunden"));
        } finally {
            // Unregistering in finally keeps Crm's handlers off the bus even if an assertion
            // fails.
            registrar.unregister();
        }
    }

    @Test
    void executeEventReachesSyncAndAsyncSubscribersWithItsValues() throws Exception {
        Module module = host.module("Core", 7);
        // One module with three instances, each with its own bus; the event from A reaches the
        // subscribers on B and C.
        FpEventBus sender = new FpEventBus(host.env(host.instance(module, "A", true)));
        FpEventBus syncBus = new FpEventBus(host.env(host.instance(module, "B", true)));
        FpEventBus asyncBus = new FpEventBus(host.env(host.instance(module, "C", true)));
        AtomicReference<ExecuteModuleInstallation> sync = new AtomicReference<>();
        CompletableFuture<ExecuteModuleInstallation> async = new CompletableFuture<>();
        syncBus.subscribeSync(ExecuteModuleInstallation.class, sync::set);
        asyncBus.subscribe(ExecuteModuleInstallation.class, async::complete);
        ExecuteModuleInstallation event = new ExecuteModuleInstallation();
        event.requestId = "r-1";
        event.targetVersion = 4;
        event.trigger = ExecutionTrigger.TIMER;
        sender.publish(event);

        // The sync result is read only after the async future completes.
        ExecuteModuleInstallation got = async.get(5, TimeUnit.SECONDS);
        assertEquals(4, got.targetVersion);
        assertEquals(ExecutionTrigger.TIMER, got.trigger);
        assertEquals("r-1", sync.get().requestId);
        // Unsubscribing keeps these buses from receiving events published by later tests.
        syncBus.unsubscribeAll();
        asyncBus.unsubscribeAll();
    }

    @Test
    void everyFpEventClassReadsBackFromItsJson() throws Exception {
        // false turns off the default filters, so only classes annotated with @FpEvent are found.
        var scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(FpEvent.class));
        var found = scanner.findCandidateComponents("de.zendalio");
        // Requiring more than 50 classes catches a scan that finds almost nothing, such as one run
        // in the wrong package.
        assertTrue(found.size() > 50, "found " + found.size());
        for (var definition : found) {
            Class<?> type = Class.forName(definition.getBeanClassName());
            // Each event class needs a no-argument constructor; setAccessible lets non-public ones
            // be used.
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            String json = JsonUtils.toJson(constructor.newInstance());
            // A default instance is written to JSON, read back and written again, and both texts
            // must be equal, so a field that does not round-trip fails here.
            assertEquals(json, JsonUtils.toJson(JsonUtils.fromJson(json, type)), type.getName());
            // The topic from the annotation value must equal the topic derived from eventNameOf
            // for the same class.
            assertEquals(FpEventBus.toTopic(type.getAnnotation(FpEvent.class).value()), FpEventBus.toTopic(FpEventBus.eventNameOf(type)));
        }
    }
}
