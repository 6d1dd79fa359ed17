package de.zendalio;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The host function the host calls with an instance's lifecycle event: it hands the event to the
 * module (through {@link ModuleLauncher}, in the module class loader) and then runs the hook named
 * for the event ({@code on…Complete}).
 */
public abstract class InstanceLifecycleHandler implements IBaseExecutable {

    public static final String ON_SYSTEM_START = "ON_SYSTEM_START";
    public static final String ON_ACTIVATE = "ON_ACTIVATE";
    public static final String ON_CREATE = "ON_CREATE";
    public static final String ON_RENAME = "ON_RENAME";
    public static final String ON_CONFIGURE = "ON_CONFIGURE";
    public static final String ON_UPDATE = "ON_UPDATE";
    public static final String ON_RESTORE = "ON_RESTORE";
    public static final String ON_DEACTIVATE = "ON_DEACTIVATE";
    public static final String ON_DELETE = "ON_DELETE";
    public static final String ON_SYSTEM_SHUTDOWN = "ON_SYSTEM_SHUTDOWN";

    /** Event -> hook run after the module handled it. */
    private static final Map<String, Consumer<InstanceLifecycleHandler>> HOOKS = Map.of(
            ON_SYSTEM_START, InstanceLifecycleHandler::onSystemStartComplete,
            ON_ACTIVATE, InstanceLifecycleHandler::onSystemStartComplete,
            ON_CREATE, InstanceLifecycleHandler::onCreateComplete,
            ON_RENAME, InstanceLifecycleHandler::onRenameComplete,
            ON_CONFIGURE, InstanceLifecycleHandler::onConfigureComplete,
            ON_UPDATE, InstanceLifecycleHandler::onUpdateComplete,
            ON_RESTORE, InstanceLifecycleHandler::onRestoreComplete,
            ON_DEACTIVATE, InstanceLifecycleHandler::onDeactivateComplete,
            ON_DELETE, InstanceLifecycleHandler::onDeleteComplete,
            ON_SYSTEM_SHUTDOWN, InstanceLifecycleHandler::onSystemShutdownComplete);

    @InputVar(label = "Lifecycle event", description = "The instance lifecycle event, e.g. ON_ACTIVATE")
    public String lifecycleEvent = "";

    private final Class<? extends ModuleBase> moduleClass;
    private IRuntimeEnvironment environment;

    protected InstanceLifecycleHandler(Class<? extends ModuleBase> moduleClass) {
        this.moduleClass = moduleClass;
    }

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        handleEvent(env, lifecycleEvent);
    }

    /** Hands the event to the module, then runs its hook. An unknown event is refused before anything runs. */
    public void handleEvent(IRuntimeEnvironment env, String event) throws Exception {
        Consumer<InstanceLifecycleHandler> hook = HOOKS.get(event);
        if (hook == null) {
            throw new IllegalArgumentException("Unknown lifecycle event: " + event);
        }
        this.environment = env;
        new ModuleLauncher(moduleClass).launch(env, event);
        hook.accept(this);
    }

    /** The environment of the event being handled. */
    protected IRuntimeEnvironment getEnvironment() {
        return environment;
    }

    protected Class<? extends ModuleBase> getModuleClass() {
        return moduleClass;
    }

    protected void onSystemStartComplete() {
    }

    protected void onCreateComplete() {
    }

    protected void onRenameComplete() {
    }

    protected void onConfigureComplete() {
    }

    protected void onUpdateComplete() {
    }

    protected void onRestoreComplete() {
    }

    protected void onDeactivateComplete() {
    }

    protected void onDeleteComplete() {
    }

    protected void onSystemShutdownComplete() {
    }
}
