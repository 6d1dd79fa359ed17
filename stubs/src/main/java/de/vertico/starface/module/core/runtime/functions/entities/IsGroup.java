/* Stand-in for the PBX host's IsGroup function: asks the host's group business object (host Spring bean). */
package de.vertico.starface.module.core.runtime.functions.entities;

import de.starface.bo.GroupBusinessObject;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

public class IsGroup implements IBaseExecutable {

    public long account;

    public boolean isGroup;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        isGroup = env.springApplicationContext().getBean(GroupBusinessObject.class).isGroupAccountId((int) account);
    }
}
