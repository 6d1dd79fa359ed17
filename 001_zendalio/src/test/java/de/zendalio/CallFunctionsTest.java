/*
 * Checks that CallFunctions passes its arguments to the StandInCall registered on the caller
 * channel and reads call data back from it. Each test instance uses a new random channel name, so
 * no two tests share a call, and endCall removes the call afterwards. The first test compares each
 * request's string form in order; the second uses a channel with no call, where a read returns
 * empty values and, once setThrowOnError(true) is set, a failing action throws AgiException.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;
import de.vertico.starface.module.core.runtime.functions.callHandling.call.VoiceMail2;
import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The call-handling wrappers on a call the host's stand-in call engine holds.
 */
class CallFunctionsTest {
    private final LogComponent logComponent = new LogComponent();
    /**
     * The random suffix keeps the channel unique across test instances.
     */
    private final String channel = "SIP/4711-" + UUID.randomUUID();
    private final RuntimeEnvironmentImpl env = new RuntimeEnvironmentImpl(null, logComponent.getLogger("call"), null);
    private final CallFunctions functions = new CallFunctions(new ModuleLogger("call-test", logComponent), env);

    @AfterEach
    void endCall() {
        StandInCall.end(channel);
    }

    @Test
    void wrappersHandTheirValuesToTheCall() {
        // start registers a call on the channel, and setCallerChannelName makes it the channel the
        // functions act on.
        StandInCall call = StandInCall.start(channel);
        call.callerNumber = "0721555";
        env.setCallerChannelName(channel);

        functions.answerWithDelay(2);
        functions.callPhoneNumber("1002", "Front desk", "0721100", 30, "leg-1", "SIP/1002-1", true);
        functions.playFile("welcome", List.of("welcome_en"), 5, 1);
        functions.record("/tmp/rec", "call.wav", "wav");
        functions.setCalledNumber("1003");
        // PresenceState.BUSY comes out as AnnouncementType.BUSY, both in the recorded request
        // string and in the returned object.
        VoiceMail2 voiceMail = functions.voiceMail("1002", PresenceState.BUSY, "busy.wav");
        // Record4 shows Asynchronous mode with silence and maxDuration 0, values that record()
        // puts in since none were passed.
        assertEquals(List.of("Answer{delay=2}",
                "CallPhonenumber2{phoneNumber=1002, callerName=Front desk, callerNumber=0721100, timeout=30, reference=leg-1, amiChannel=SIP/1002-1, detectFax=true}",
                "PlaybackResourceFile2{defaultFile=welcome, alternativeFiles=[welcome_en], dtmfTimeout=5, maxDigits=1}",
                "Record4{mode=Asynchronous, directoryName=/tmp/rec, fileName=call.wav, type=wav, silence=0, maxDuration=0}",
                "SetCalledNumber{calledNumber=1003}",
                "VoiceMail2{voicemailid=1002, defaultCustomAnnouncement=busy.wav, announce=BUSY}"), call.requests);
        assertEquals(VoiceMail2.AnnouncementType.BUSY, voiceMail.announce);

        // Reads back the caller number set on the call, the called number set above, the channel
        // name and the call's uuid.
        assertEquals(List.of("0721555", "1003", channel, call.uuid), List.of(functions.getCaller().callerNumber,
                functions.getCalledNumber().calledNumber, functions.getCurrentChannel().channelName, functions.getCallUuid().callUUID));
        functions.hangup();
        assertFalse(functions.isChannelOpen().open);
    }

    @Test
    void failuresAreLoggedOrThrownAsAgiException() {
        env.setCallerChannelName(channel); // no call on it
        // With no call on the channel, a failed read does not throw by default: it returns an
        // object whose calleeName is null.
        assertNull(functions.getCallee().calleeName);
        functions.setThrowOnError(true);
        assertThrows(AgiException.class, functions::busy);
    }
}
