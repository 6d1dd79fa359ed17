/* Stand-in for the PBX host's runtime environment handed to module functions. */
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.runtime.log.ILogger;

import org.springframework.context.ApplicationContext;

public interface IRuntimeEnvironment {

    InvocationInfo getInvocationInfo();

    ILogger getLog();

    ApplicationContext springApplicationContext();
}
