package de.zendalio;

import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.annotations.Function;

/**
 * The host function the host calls with the instance's lifecycle events; starts and stops
 * {@link ModuleMain} and keeps the shutdown listener registered while the instance runs.
 */
@Function(name = "ModuleLifecycle", description = "Starts and stops the module on instance lifecycle events",
        visibility = Visibility.Private)
public class ModuleLifecycle extends AbstractLifecycleHook {

    public ModuleLifecycle() {
        super(ModuleMain.class);
    }

    @Override
    protected void registerShutdownListener() {
        ShutdownListener.register(getEnvironment(), getModuleClass(), listenerKey());
    }

    @Override
    protected void unregisterShutdownListener() {
        ShutdownListener.unregister(getEnvironment(), listenerKey());
    }

    private String listenerKey() {
        return getEnvironment().getInvocationInfo().getModuleInstance().getId();
    }
}
