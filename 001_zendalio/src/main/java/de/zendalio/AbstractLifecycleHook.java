package de.zendalio;

/**
 * Lifecycle hook base that registers the shutdown listener on start-type
 * lifecycle callbacks and removes it again on delete, deactivation and
 * system shutdown.
 */
public abstract class AbstractLifecycleHook extends InstanceLifecycleHandler {

    public <T extends ModuleBase> AbstractLifecycleHook(Class<T> moduleClass) {
        super(moduleClass);
    }

    /** Register the shutdown listener that dispatches {@code ON_SYSTEM_SHUTDOWN}. */
    protected abstract void registerShutdownListener();

    /** Remove the shutdown listener so a deactivated/deleted module receives none. */
    protected abstract void unregisterShutdownListener();

    // -------------------------------------------------------------
    //  delegated lifecycle callbacks
    // -------------------------------------------------------------

    @Override
    protected final void onSystemStartComplete() {
        // Start, rename and configuration callbacks all register, so registerShutdownListener must
        // tolerate repeated calls.
        registerShutdownListener();
    }

    @Override
    protected final void onRenameComplete() {
        registerShutdownListener();
    }

    @Override
    protected void onCreateComplete() {
    }

    @Override
    protected final void onDeleteComplete() {
        unregisterShutdownListener();
    }

    @Override
    protected final void onDeactivateComplete() {
        unregisterShutdownListener();
    }

    @Override
    protected final void onConfigureComplete() {
        registerShutdownListener();
    }

    @Override
    protected void onSystemShutdownComplete() {
        // Not final, unlike the delete and deactivate hooks. An override that does not call super
        // leaves the listener registered.
        unregisterShutdownListener();
    }

    @Override
    protected void onUpdateComplete() {
    }

    @Override
    protected void onRestoreComplete() {
    }
}
