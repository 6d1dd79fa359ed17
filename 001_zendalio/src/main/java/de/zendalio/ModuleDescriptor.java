/*
 * Resolves the invoked module and module instance from the runtime's invocation info once, at
 * construction, and keeps only their two ids. Every later getter looks up the model or loaded
 * object again through the registry or one of the managers, so results reflect the current
 * registry state rather than a snapshot. One constructor serves Spring injection, and the other
 * pulls the same three beans from a ModuleEnvironment. The account id is the only mutable field:
 * it is zero until a caller invokes setAccountId.
 */
package de.zendalio;

import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.LoadedModuleInstance;
import de.vertico.starface.module.core.runtime.LoadedModuleInstanceManager;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.ModuleRuntime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleDescriptor {

    private final LoadedModuleInstanceManager loadedModuleInstanceManager;

    private final LoadedModuleManager loadedModuleManager;

    private final ModuleRegistry moduleRegistry;

    /**
     * Fixed at construction. All module-level lookups below key on this id, and moduleInstanceId
     * plays the same role for instance lookups.
     */
    private final String moduleId;

    private final String moduleInstanceId;

    /**
     * Not set by either constructor, so it keeps the int default of 0 until setAccountId is
     * called.
     */
    private int accountId;

    @Autowired
    public ModuleDescriptor(
        IRuntimeEnvironment environment,
        LoadedModuleInstanceManager loadedModuleInstanceManager,
        LoadedModuleManager loadedModuleManager,
        ModuleRegistry moduleRegistry
    ) {
        this.loadedModuleInstanceManager = loadedModuleInstanceManager;
        this.loadedModuleManager = loadedModuleManager;
        this.moduleRegistry = moduleRegistry;

        // The ids come from whichever module and instance were being invoked when this object was
        // built, so the descriptor stays bound to that invocation context.
        this.moduleId = environment.getInvocationInfo().getModule().getId();
        this.moduleInstanceId = environment.getInvocationInfo().getModuleInstance().getId();
    }

    public ModuleDescriptor(ModuleEnvironment environment) {
        this.loadedModuleInstanceManager = environment.getBean(LoadedModuleInstanceManager.class);
        this.loadedModuleManager = environment.getBean(LoadedModuleManager.class);
        this.moduleRegistry = environment.getBean(ModuleRegistry.class);

        // Follows the same id resolution as the injected constructor, but goes through the
        // environment's wrapped runtime.
        this.moduleId = environment.getRuntimeEnvironment().getInvocationInfo().getModule().getId();
        this.moduleInstanceId = environment.getRuntimeEnvironment().getInvocationInfo().getModuleInstance().getId();
    }

    /**
     * Fetches the module from the registry on every call. The name and version are not cached.
     */
    public String getModuleName() {
        return getModule().getName();
    }

    public long getModuleVersion() {
        return getModule().getVersion();
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getShortModuleId() {
        // Returns the first eight characters, for example the first 8 of a 36-character id. An id
        // shorter than eight characters makes substring throw StringIndexOutOfBoundsException.
        return moduleId.substring(0,8);
    }

    public String getModuleInstanceName() {
        return getModuleInstance().getName();
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public de.vertico.starface.module.core.model.Module getModule() {
        return moduleRegistry.getModule(moduleId);
    }

    public LoadedModule getLoadedModule() {
        return loadedModuleManager.getModuleForId(moduleId);
    }

    public ModuleInstance getModuleInstance() {
        return moduleRegistry.getInstance(moduleInstanceId);
    }

    public LoadedModuleInstance getLoadedModuleInstance() {
        return loadedModuleInstanceManager.getLoadedModuleInstanceForId(moduleInstanceId);
    }

    /** The module's own location (resources, files). */
    public LoadedModule getBaseLocation() {
        // Returns the same object as getLoadedModule, with no separate lookup. getRootLocation
        // does the same for getLoadedModuleInstance.
        return getLoadedModule();
    }

    /** The instance's data location (logs, instance data). */
    public LoadedModuleInstance getRootLocation() {
        return getLoadedModuleInstance();
    }

    /** The id of the PBX this module runs on. */
    public String starfaceId() {
        // A static runtime call that does not depend on the ids held by this descriptor.
        return ModuleRuntime.getSystemId();
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
}
