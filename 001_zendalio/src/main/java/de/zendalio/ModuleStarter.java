/*
 * At start it builds the instance service from the runtime environment and calls
 * refreshModules(false), but only on the primary instance. isPrimaryInstance throws when no
 * instance of this module is enabled.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

public class ModuleStarter {
    public void start(IRuntimeEnvironment env) {
        var moduleEnvironment = new ModuleEnvironment(env);
        var moduleInstanceService = new ModuleInstanceService(moduleEnvironment);
        if (moduleInstanceService.isPrimaryInstance()) {
            var moduleVersionResolver = new ModuleVersionResolver(moduleEnvironment);
            moduleVersionResolver.refreshModules(false);
        }
    }
}
