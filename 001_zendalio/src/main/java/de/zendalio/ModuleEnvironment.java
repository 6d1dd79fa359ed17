/*
 * Wraps the runtime environment: it captures the module and instance ids and builds a
 * LegacyConfigStore that is handed this object while construction is still under way. getBean
 * resolves a bean from the runtime's Spring application context on each call, and the first
 * constructor uses it to obtain the LogComponent for its own logger. The second constructor takes
 * a ready-made logger instead.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.log.LogComponent;

public class ModuleEnvironment {

    private final IRuntimeEnvironment runtime;
    
    private final String moduleId;

    private final String moduleInstanceId;

    private final ModuleLogger logger;

    private final LegacyConfigStore bridge;

    public ModuleEnvironment(IRuntimeEnvironment runtime) {
        this.runtime = runtime;
        this.moduleId = runtime.getInvocationInfo().getModule().getId();
        this.moduleInstanceId = runtime.getInvocationInfo().getModuleInstance().getId();

        // The logger is assigned before LegacyConfigStore receives this, so it is already set at that
        // point.
        this.logger = new ModuleLogger(moduleInstanceId, getBean(LogComponent.class));
        // Only bridge is still unassigned at this point, so getBridge on the passed object returns
        // null while the store is being constructed.
        this.bridge = new LegacyConfigStore(this);
    }

    public ModuleEnvironment(IRuntimeEnvironment runtime, ModuleLogger logger) {
        this.runtime = runtime;
        // The logger and ids are assigned before the store is built, as in the first constructor.
        this.logger = logger;
        this.moduleId = runtime.getInvocationInfo().getModule().getId();
        this.moduleInstanceId = runtime.getInvocationInfo().getModuleInstance().getId();
        this.bridge = new LegacyConfigStore(this);
    }
    
    public <T> T getBean(Class<T> t) {
        return runtime.springApplicationContext().getBean(t);
    }

    public ModuleLogger getLogger() {
        return logger;
    }

    public LegacyConfigStore getBridge() {
        return bridge;
    }

    public IRuntimeEnvironment getRuntimeEnvironment() {
        return runtime;
    }

    public IAGIRuntimeEnvironment getAgiEnvironment() {
        // An unchecked cast that throws ClassCastException when the wrapped runtime does not
        // implement IAGIRuntimeEnvironment.
        return (IAGIRuntimeEnvironment)runtime;
    }

    @Deprecated
    public String getModuleId() {
        return moduleId;
    }

    @Deprecated
    public String getModuleInstanceId() {
        return moduleInstanceId;
    }
}
