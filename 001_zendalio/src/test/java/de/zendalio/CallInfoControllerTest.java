/*
 * Exercises CallInfoController on a TelephonyHost whose action sender records every action sent.
 * hungUpChannels reads the channel of each recorded action in send order, which makes the list of
 * hang-ups the thing the tests check. The tests read the host's call with its two legs, hang up
 * one call or one channel, try an unknown and a malformed call id, and hang up everything through
 * the hangup service.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.asteriskjava.manager.action.HangupAction;
import org.junit.jupiter.api.Test;

class CallInfoControllerTest {
    private final TelephonyHost host = new TelephonyHost();
    private final CallInfoController controller = new CallInfoController(host.callHangupService);

    private List<String> hungUpChannels() {
        // Every recorded action is cast to HangupAction, so any other action type sent would fail
        // the test with a ClassCastException.
        return host.actionSender.sentActions.stream().map(a -> ((HangupAction) a).getChannel()).collect(Collectors.toList());
    }

    @Test
    void readsTheCallAndHangsUpEachLeg() {
        CallInfo call = controller.getCallInfos().get(0);
        assertEquals(host.callId.toString(), call.id);
        assertEquals(List.of("SIP/1001-00000001", "SIP/trunk-00000002"),
                call.callLegs.stream().map(leg -> leg.channelName).collect(Collectors.toList()));
        assertEquals(host.alice, call.callLegs.get(0).accountId);
        assertEquals("UP", call.callLegs.get(0).state.name());
        assertEquals(call.id, controller.getCallInfo(host.callId.toString()).id);

        controller.hangupCallUuid(host.callId.toString());
        assertEquals(List.of("SIP/1001-00000001", "SIP/trunk-00000002"), hungUpChannels());

        controller.hangupChannel("SIP/1002-00000003");
        // Index 2, because the two hang-ups of the call's legs are still recorded ahead of it.
        assertEquals("SIP/1002-00000003", hungUpChannels().get(2));
    }

    @Test
    void unknownCallSendsNothingAndMalformedIdFails() {
        String unknown = UUID.randomUUID().toString();
        assertNull(controller.getCallInfo(unknown));
        controller.hangupCallUuid(unknown);
        assertEquals(List.of(), hungUpChannels());
        // A well-formed but unknown id finds no call and sends nothing; a string that is not a
        // UUID throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> controller.hangupCallUuid("not-a-uuid"));
    }

    @Test
    void hangsUpAllCallsAndAllChannels() {
        host.callHangupService.hangupAllCalls();
        host.callHangupService.hangupAllChannels();
        // Both methods reach the same two channels, so four hang-ups are recorded: the calls' legs
        // first, then the channels.
        assertEquals(List.of("SIP/1001-00000001", "SIP/trunk-00000002", "SIP/1001-00000001", "SIP/trunk-00000002"),
                hungUpChannels());
    }
}
