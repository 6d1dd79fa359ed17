/* Stand-in for the PBX host's runtime environment of a function running on a call. */
package de.vertico.starface.module.core.runtime;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface IAGIRuntimeEnvironment extends IRuntimeEnvironment {

    /** The module resource file of that name, or null when there is none. */
    File findResourceFile(String name);

    String getCallerChannelName() throws Exception;

    Future<Void> submit(Callable<Void> task);
}
