/*
 * Runs a consumer against a cloned runtime environment as a task submitted for asynchronous
 * execution. A routing context is created before the consumer runs and cleared afterwards, even
 * when the consumer throws. The instance method uses the injected events bean and runtime
 * environment. The deprecated static variant looks both up from a module environment inside the
 * task and submits to that environment's AGI environment instead.
 */
package de.zendalio;

import de.starface.bo.callhandling.events.ModuleBusinessObjectEvents;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ForkRuntimeRunner {
    private final ModuleBusinessObjectEvents events;
    private final RuntimeEnvironmentImpl runtimeEnvironment;

    @Autowired
    public ForkRuntimeRunner(
            ModuleBusinessObjectEvents events,
            RuntimeEnvironmentImpl runtimeEnvironment
    ) {
        this.events = events;
        this.runtimeEnvironment = runtimeEnvironment;        
    }

    public void runInFork(Consumer<RuntimeEnvironmentImpl> consumer) {
        Callable<Void> forkCallable = () -> {
            // The clone is taken when the task runs, not when runInFork is called, so each
            // submitted task works on its own fork.
            RuntimeEnvironmentImpl runtimeEnvironmentFork = runtimeEnvironment.cloneForFork();
            // the routing context only lives while the consumer runs
            try {
                events.createRoutingContext();
                consumer.accept(runtimeEnvironmentFork);
            } finally {
                events.clearRoutingContext();
            }
            return null;
        };
        runtimeEnvironment.submit(forkCallable);
    }

    /**
     * @param environment Modulumgebung
     * @param consumer    Consumer
     */
    @Deprecated
    public static void runInForkWithLocator(ModuleEnvironment environment, Consumer<IRuntimeEnvironment> consumer) {
        Callable<Void> forkCallable = () -> {
            // The events bean is fetched inside the task on each run, not once when the method is
            // called.
            ModuleBusinessObjectEvents events = environment.getBean(ModuleBusinessObjectEvents.class);

            // The cast requires getRuntimeEnvironment to return a RuntimeEnvironmentImpl; any
            // other implementation makes the task fail with a ClassCastException before the
            // routing context is created.
            RuntimeEnvironmentImpl runtimeEnvironmentFork = ((RuntimeEnvironmentImpl) environment.getRuntimeEnvironment()).cloneForFork();
            try {
                events.createRoutingContext();
                consumer.accept(runtimeEnvironmentFork);
            } finally {
                events.clearRoutingContext();
            }
            return null;
        };

        environment.getAgiEnvironment().submit(forkCallable);
    }
}
