/*
 * Private module function that runs ModuleStarter's start routine with the current runtime
 * environment. A fresh starter is created for each execution, and any exception it throws
 * propagates to the caller.
 */
package de.zendalio.pub;

import de.zendalio.ModuleStarter;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;

/**
 * Runs the update check
 */
@Function(name = "UpdateCheck", description = "Checks for updates", visibility = Visibility.Private)
@SuppressWarnings("static-method")
public class UpdateCheck implements IBaseExecutable {

	@Override
    public void execute(IRuntimeEnvironment envInterface)
            throws Exception {
        new ModuleStarter().start(envInterface);
	}

}
