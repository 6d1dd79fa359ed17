/* Stand-in for the PBX host's Email function: mail can't be sent here, each mail asked for is recorded. */
package de.vertico.starface.module.core.runtime.functions.net;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Email implements IBaseExecutable {

    /** The mails asked for, in order. */
    public static final List<Email> SENT = new CopyOnWriteArrayList<>();

    public String to;
    public String fromName;
    public String subject;
    public String text;
    public List<String> attachments;
    public boolean mailBrandingFlag;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        SENT.add(this);
    }
}
