/* Stand-in for the PBX host's call function CallPhonenumber2: calls a number from the call (recorded). */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class CallPhonenumber2 extends CallHandlingFunction {
    public String phoneNumber;
    public String callerName;
    public String callerNumber;
    public int timeout;
    public String reference;
    public String amiChannel;
    public boolean detectFax;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this);
    }
}
