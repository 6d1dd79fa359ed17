/*
 * Module environment that additionally holds the auth manager and a session store built on this
 * context.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureModuleContext extends ModuleEnvironment {

    /**
     * Field-injected, so it is null during the constructor and stays null if the context is
     * created without injection.
     */
    @Autowired
    private AzureAuthManager authManager;
    private final AzureSessionStore settings;


    @Autowired
    public AzureModuleContext(IRuntimeEnvironment runtimeEnvironment, ModuleLogger logger) {
        super(runtimeEnvironment, logger);
        // The store is created on this context, not injected.
        settings = new AzureSessionStore(this);
    }

    public AzureSessionStore getSettings() {
        return settings;
    }

    public AzureAuthManager getAuthManager() {
        return authManager;
    }
}
