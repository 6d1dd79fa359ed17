/*
 * Builds PersistentStorage objects that share the logger and ModuleScopes but differ in persister
 * and instance id. createModuleContext uses this module's persister with the fixed id MODULE,
 * createContext uses it with the current instance id, and createContextWith uses another module's
 * persister looked up by module id.
 */
package de.zendalio;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleContextFactory {
    private final ModuleLogger logger;
    private final ModuleDescriptor contextHelper;
    private final ModuleScopes scopeHelper;

    @Autowired
    public ModuleContextFactory(ModuleLogger logger, ModuleDescriptor contextHelper, ModuleScopes scopeHelper) {
        this.logger = logger;
        this.contextHelper = contextHelper;
        this.scopeHelper = scopeHelper;
    }

    public ModuleContextFactory(ModuleEnvironment environment) {
        this.logger = environment.getLogger();
        this.contextHelper = new ModuleDescriptor(environment);
        this.scopeHelper = new ModuleScopes(environment);
    }

    public PersistentStorage createModuleContext() {
        return new PersistentStorage(logger, scopeHelper.getPersister(), scopeHelper, "MODULE");
    }

    public PersistentStorage createContext() {
        return new PersistentStorage(logger, scopeHelper.getPersister(), scopeHelper, contextHelper.getModuleInstanceId());
    }

    public PersistentStorage createContextWith(String moduleId, String instanceId) {
        // getModulePersister returns null when no module has that id, and that null goes straight
        // into the new storage.
        return new PersistentStorage(logger, scopeHelper.getModulePersister(moduleId), scopeHelper, instanceId);
    }
}
