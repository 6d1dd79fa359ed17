/*
 * Read and hang-up commands for active calls, each forwarding its argument unchanged to
 * CallHangupService: lookup of one call by UUID, the list of all call infos, and hang-up by call
 * UUID or by channel name. No argument is checked here, so null or blank values reach the service
 * as given.
 */
package de.zendalio;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CallInfoController {

    private final CallHangupService callManager;

    @Autowired
    public CallInfoController(CallHangupService callManager) {
        this.callManager = callManager;
    }

    @CoreCommand(command = "GET_CALL_INFO_CORE", async = false)
    public CallInfo getCallInfo(String uuid) {
        return callManager.findCall(uuid);
    }

    @CoreCommand(command = "GET_CALL_INFOS_CORE", async = false)
    public List<CallInfo> getCallInfos() {
        return callManager.listCallInfos();
    }

    @CoreCommand(command = "HANGUP_CALL_UUID_CORE", async = false)
    public void hangupCallUuid(String uuid) {
        callManager.hangupCallByUuid(uuid);
    }

    @CoreCommand(command = "HANGUP_CHANNEL_CORE", async = false)
    public void hangupChannel(String channel) {
        callManager.hangupChannel(channel);
    }

}
