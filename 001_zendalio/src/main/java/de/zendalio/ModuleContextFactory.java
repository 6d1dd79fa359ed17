package de.zendalio;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleContextFactory {
    private final ModuleLogger config;
    private final ModuleDescriptor contextHelper;
    private final ModuleScopes scopeHelper;

    @Autowired
    public ModuleContextFactory(ModuleLogger config, ModuleDescriptor contextHelper, ModuleScopes scopeHelper) {
        this.config = config;
        this.contextHelper = contextHelper;
        this.scopeHelper = scopeHelper;
    }

    public ModuleContextFactory(ModuleEnvironment h) {
        this.config = h.getLogger();
        this.contextHelper = new ModuleDescriptor(h);
        this.scopeHelper = new ModuleScopes(h);
    }

    public PersistentStorage createModuleContext() {
        // Passes the fixed id "MODULE" where createContext passes the current instance id, so
        // every caller of this method uses the same id.
        return new PersistentStorage(config, scopeHelper.getPersister2(), scopeHelper, "MODULE");
    }

    public PersistentStorage createContext() {
        return new PersistentStorage(config, scopeHelper.getPersister2(), scopeHelper, contextHelper.getModuleInstanceId());
    }

    public PersistentStorage createContextWith(String moduleId, String instanceId) {
        // getModulePersister returns null for an unknown module id, and that null is handed on to
        // PersistentStorage unchanged.
        return new PersistentStorage(config, scopeHelper.getModulePersister(moduleId), scopeHelper, instanceId);
    }
}
