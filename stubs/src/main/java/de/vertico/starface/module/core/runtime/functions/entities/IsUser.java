/* Stand-in for the PBX host's IsUser function: asks the host's account directory (host Spring bean). */
package de.vertico.starface.module.core.runtime.functions.entities;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.persistence.connector.HostDirectory;

public class IsUser implements IBaseExecutable {

    public Integer accountId;

    public boolean isUser;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        isUser = env.springApplicationContext().getBean(HostDirectory.class).users().containsKey(accountId);
    }
}
