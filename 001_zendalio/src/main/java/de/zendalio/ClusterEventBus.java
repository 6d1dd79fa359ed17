/*
 * Moves events between module instances as JSON text over the library's global event service.
 * start() subscribes this object to a common topic and to two topics built from its module id and
 * instance id. send() wraps a payload in an EventMessage stamped with those ids and publishes it
 * to the common topic or to one id topic. Incoming strings arrive in onEvent, and dispatch()
 * parses each one and hands it to the registered listeners, either on the calling thread or on the
 * executor. start() must run before asynchronous dispatch and before stop(), because the executor
 * exists only after start().
 */
package de.zendalio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventService;
import org.bushe.swing.event.EventTopicSubscriber;

/**
 * Publishes events as JSON over the global event service and dispatches received events to the registered listeners.
 * Direct messages are published to a topic derived from the receiver's id.
 */
@Deprecated
public class ClusterEventBus implements EventTopicSubscriber<Object> {
    /**
     * A common topic that every started bus listens to.
     */
    private static final String BUS_TOPIC = "fp-event-bus";
    private final ModuleEnvironment backend;
    private final ModuleLogger logger;
    /**
     * Module id as a UUID; it names one of the direct topics this bus subscribes to and is sent as
     * senderId.
     */
    private final UUID localId;
    /**
     * Module instance id as a UUID; it names the second direct topic and is sent as nodeId.
     */
    private final UUID nodeId;
    private final EventService eventService;
    private final ObjectMapper mapper;
    /** Registered event consumers */
    private final Set<BiConsumer<EventMessage, ModuleEnvironment>> listeners = Collections.synchronizedSet(new HashSet<>());
    /** An executor for asynchronous event listener execution */
    private ExecutorService executor;

    public ClusterEventBus(ModuleEnvironment backend) {
        this.backend = backend;
        this.logger = backend.getLogger();
        ModuleDescriptor moduleDescriptor = new ModuleDescriptor(backend);
        // UUID.fromString throws IllegalArgumentException when an id is not in UUID form, so
        // construction then fails.
        this.localId = UUID.fromString(moduleDescriptor.getModuleId());
        this.nodeId = UUID.fromString(moduleDescriptor.getModuleInstanceId());
        this.eventService = EventBus.getGlobalEventService();
        this.mapper = new ObjectMapper();
    }

    public void start() {
        // A null or shut-down executor means the bus is not running; a repeated start() while
        // running does nothing, so subscriptions are never doubled.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
            eventService.subscribeStrongly(BUS_TOPIC, this);
            eventService.subscribeStrongly(topicFor(localId), this);
            eventService.subscribeStrongly(topicFor(nodeId), this);
        }
    }

    public void addListener(BiConsumer<EventMessage, ModuleEnvironment> listener) {
        listeners.add(listener);
    }

    public void removeListener(BiConsumer<EventMessage, ModuleEnvironment> listener) {
        listeners.remove(listener);
    }

    public void dispatch(String topic, String jsonData) {
        // With no listeners the JSON is not parsed at all, so malformed input is then not logged.
        if (!listeners.isEmpty()) {
            try {
                EventMessage message = mapper.readValue(jsonData, EventMessage.class);
                // Iterating a synchronized set requires holding its monitor, and addListener and
                // removeListener wait on that monitor until synchronous listeners finish.
                synchronized (listeners) {
                    if (message.asynchronous) {
                        // The task runs after the lock is released, so it works on a copy.
                        List<BiConsumer<EventMessage, ModuleEnvironment>> snapshot = new ArrayList<>(listeners);
                        executor.submit(
                                () -> snapshot.stream().parallel().forEach(listener -> listener.accept(message, backend)));
                    } else {
                        // Listeners run in parallel in no fixed order, and dispatch returns only
                        // after all of them have run.
                        listeners.stream().parallel().forEach(listener -> listener.accept(message, backend));
                    }
                }
            } catch (IOException e) {
                // Jackson parse errors are IOExceptions; they are logged and the message is
                // dropped.
                logger.errorException(e);
            }
        }
    }

    private static String topicFor(UUID id) {
        // For a UUID u this yields "fp-event-bus|" followed by u's text; publishTo and
        // publishToModule both use this form, so a message reaches whichever bus subscribed with
        // that id.
        return BUS_TOPIC + "|" + id;
    }

    public void publish(String topic, BaseEntity payload, boolean async) {
        // Every started bus, this one included, receives messages on the common topic.
        send(BUS_TOPIC, topic, payload, async);
    }

    public void publishTo(UUID nodeId, String topic, BaseEntity payload, boolean async) {
        send(topicFor(nodeId), topic, payload, async);
    }

    public void publishToModule(UUID moduleId, String topic, BaseEntity payload, boolean async) {
        send(topicFor(moduleId), topic, payload, async);
    }

    private void send(String busTopic, String topic, BaseEntity payload, boolean async) {
        EventMessage message = new EventMessage();
        message.senderId = this.localId.toString();
        message.nodeId = this.nodeId.toString();
        message.topic = topic;
        message.payload = payload;
        message.asynchronous = async;

        try {
            String json = mapper.writeValueAsString(message);
            // A serialization failure is logged and nothing is published; the caller gets no
            // error.
            this.eventService.publish(busTopic, json);
        } catch (JsonProcessingException e) {
            logger.errorException(e);
        }
    }

    public void stop() {
        eventService.unsubscribe(BUS_TOPIC, this);
        eventService.unsubscribe(topicFor(localId), this);
        eventService.unsubscribe(topicFor(nodeId), this);
        // shutdownNow interrupts asynchronous listener tasks that are still running and drops
        // queued ones; clearing listeners means a later start() begins with none.
        executor.shutdownNow();
        listeners.clear();
    }

    /**
     * Receives the serialized events of the subscribed topics and hands them to {@link #dispatch(String, String)}.
     *
     * @param eventTopic the event service topic
     * @param eventData  the serialized {@link EventMessage}
     */
    @Override
    public void onEvent(String eventTopic, Object eventData) {
        // The cast holds for messages from send(), which always publishes a String.
        dispatch(eventTopic, (String) eventData);
    }

    /**
     * Wraps arbitrary {@link BaseEntity} objects and the application-level topic
     */
    @SuppressWarnings("unused")
    public static class EventMessage {
        public String senderId;
        public String nodeId;
        public String topic;
        public BaseEntity payload;
        /**
         * Defaults to true, so JSON that lacks this field is dispatched asynchronously.
         */
        public boolean asynchronous = true;
    }
}
