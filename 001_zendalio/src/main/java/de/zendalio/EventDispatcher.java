package de.zendalio;

import org.bushe.swing.event.EventBus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands host events (e.g. MusicOnHoldChangedEvent, CallCdrDeletedEvent) to the host's event system,
 * the global event bus the host and its modules share. Subscribers get the event by its class.
 */
@Component
public class EventDispatcher {
    private final ModuleLogger logger;

    @Autowired
    public EventDispatcher(ModuleLogger logger) {
        this.logger = logger;
    }

    public EventDispatcher(ModuleEnvironment environment) {
        this(environment.getLogger());
    }

    /**
     * Publishes the event on the global event bus.
     *
     * @param event the host event
     */
    public void dispatch(Object event) {
        logger.trace("Dispatching " + event.getClass().getSimpleName());
        EventBus.publish(event);
    }
}
