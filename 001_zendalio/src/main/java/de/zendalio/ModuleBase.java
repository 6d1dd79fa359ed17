package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * The module's main class: built by {@link ModuleLauncher} (inside the module class loader) or by
 * {@link ShutdownListener} for every lifecycle event. Start events (re)start the module, stop events
 * undo the start.
 *
 * <p>What a start sets going is undone through the stop actions registered with {@link #onStop}.
 * They are kept in the host's system scope per instance, so a later event (a new main object, maybe
 * from another class loader) finds and runs them.
 */
public abstract class ModuleBase {

    /** Events that start the module; a running module is stopped first. */
    static final Set<String> START_EVENTS = Set.of(InstanceLifecycleHandler.ON_SYSTEM_START,
            InstanceLifecycleHandler.ON_ACTIVATE, InstanceLifecycleHandler.ON_RENAME,
            InstanceLifecycleHandler.ON_CONFIGURE, InstanceLifecycleHandler.ON_UPDATE,
            InstanceLifecycleHandler.ON_RESTORE);

    /** Events that stop the module. */
    static final Set<String> STOP_EVENTS = Set.of(InstanceLifecycleHandler.ON_DEACTIVATE,
            InstanceLifecycleHandler.ON_DELETE, InstanceLifecycleHandler.ON_SYSTEM_SHUTDOWN);

    /** SystemScope key prefix; the stop actions of a running instance are stored under {@code prefix + instance id}. */
    private static final String RUNNING_KEY_PREFIX = "fp-running-";

    protected final IRuntimeEnvironment runtime;

    public ModuleBase(IRuntimeEnvironment runtime) {
        this.runtime = runtime;
    }

    public void handleLifecycleEvent(String event) throws Exception {
        if (STOP_EVENTS.contains(event)) {
            stop();
        } else if (START_EVENTS.contains(event)) {
            stop();
            try {
                start();
            } catch (Exception | Error e) {
                // A half-done start is undone, so the next start begins clean.
                stop();
                throw e;
            }
        }
    }

    /** Sets the module going; everything it starts registers its undo through {@link #onStop}. */
    protected abstract void start() throws Exception;

    /** Registers an action the stop runs; the latest registered runs first. */
    protected void onStop(AutoCloseable action) {
        runningActions(true).push(action);
    }

    /** Runs the stop actions (latest first); a failing action is logged and the rest still run. */
    public void stop() {
        @SuppressWarnings("unchecked")
        var actions = (Deque<AutoCloseable>) ModuleRuntime.getSystemScopeVariables().remove(runningKey());
        if (actions == null) {
            return;
        }
        while (!actions.isEmpty()) {
            try {
                actions.pop().close();
            } catch (Exception e) {
                runtime.getLog().error("fp-core: stop action failed", e);
            }
        }
        runtime.getLog().info("fp-core: module stopped");
    }

    @SuppressWarnings("unchecked")
    private Deque<AutoCloseable> runningActions(boolean create) {
        var scope = ModuleRuntime.getSystemScopeVariables();
        return (Deque<AutoCloseable>) (create ? scope.computeIfAbsent(runningKey(), k -> new ArrayDeque<AutoCloseable>())
                : scope.get(runningKey()));
    }

    private String runningKey() {
        var info = runtime.getInvocationInfo();
        var instance = info.getModuleInstance();
        return RUNNING_KEY_PREFIX + (instance != null ? instance.getId() : info.getModule().getId());
    }
}
