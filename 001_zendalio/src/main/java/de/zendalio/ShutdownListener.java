package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.SmartApplicationListener;

/**
 * Spring listener that dispatches {@code ON_SYSTEM_SHUTDOWN} to a new instance of
 * the given module class once the application context it was registered on closes.
 *
 * <p>One listener is kept per module key in the system scope, so a new
 * registration replaces the previous one.
 */
final class ShutdownListener implements SmartApplicationListener {

    static final String SHUTDOWN_EVENT = "ON_SYSTEM_SHUTDOWN";

    /** SystemScope key prefix; the listener instance is stored under {@code prefix + key}. */
    private static final String LISTENER_KEY_PREFIX = "fp-shutdown-listener-";

    private final IRuntimeEnvironment environment;
    private final Class<?> handlerClass;
    private final String contextId;
    private final AtomicBoolean fired = new AtomicBoolean();

    private ShutdownListener(IRuntimeEnvironment environment, Class<?> handlerClass, String contextId) {
        this.environment = environment;
        this.handlerClass = handlerClass;
        this.contextId = contextId;
    }

    /** Register (replacing a stale registration first) a shutdown listener for the given module. */
    static void register(IRuntimeEnvironment environment, Class<?> handlerClass, String key) {
        // Removing first keeps at most one listener per key, in both the multicaster and the
        // system scope.
        unregister(environment, key);
        var context = environment.springApplicationContext();
        // The context id is captured now. Close events from any other context that reach this
        // multicaster are ignored.
        var listener = new ShutdownListener(environment, handlerClass, context.getId());
        getMulticaster(context).addApplicationListener(listener);
        ModuleRuntime.getSystemScopeVariables().put(LISTENER_KEY_PREFIX + key, listener);
    }

    /** Remove the shutdown listener registered for the given module key, if any. */
    static void unregister(IRuntimeEnvironment environment, String key) {
        var previous = ModuleRuntime.getSystemScopeVariables().remove(LISTENER_KEY_PREFIX + key);
        if (previous instanceof ApplicationListener<?> listener) {
            getMulticaster(environment.springApplicationContext()).removeApplicationListener(listener);
        }
    }

    private static ApplicationEventMulticaster getMulticaster(ApplicationContext context) {
        return context.getBean("applicationEventMulticaster", ApplicationEventMulticaster.class);
    }

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // Spring delivers only context-closed events to this listener.
        return ContextClosedEvent.class.isAssignableFrom(eventType);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // React only to the closing of the context this listener was registered on.
        if (!(event instanceof ContextClosedEvent closed) || !Objects.equals(contextId, closed.getApplicationContext().getId())) {
            return;
        }
        // Run the shutdown at most once.
        if (!fired.compareAndSet(false, true)) {
            return;
        }
        try {
            // A fresh handler is built on every shutdown. The class needs a public constructor
            // taking IRuntimeEnvironment; otherwise this throws and is only logged.
            var handler = (ModuleBase) handlerClass.getConstructor(IRuntimeEnvironment.class).newInstance(environment);
            handler.handleLifecycleEvent(SHUTDOWN_EVENT);
        } catch (Throwable t) {
            // Logged, not rethrown, so the failure does not escape the close-event dispatch.
            environment.getLog().error("fp-core: " + SHUTDOWN_EVENT + " failed", t);
        }
    }
}
