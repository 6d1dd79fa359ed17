/*
 * Runs ExtendedRouting, which the class comment calls DialOverLine, against a call model with two
 * lines, Telekom and Sipgate. A CallRoutingServiceImpl records each dial in its dials list. A
 * known line name gives one dial of the caller's channel over that line. A blank or differently
 * cased name gives no dial and an error in the function's log. JUnit builds a new instance per
 * test, so the context and recorder are fresh each time, and they are closed after each test.
 */
package de.zendalio.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.starface.bo.callhandling.CallService;
import de.starface.bo.callhandling.GlobalLineConfiguration;
import de.starface.ch.processing.bo.api.pojo.PojoFactoryFacade;
import de.starface.ch.processing.model.CallModel;
import de.starface.ch.processing.model.data.peers.Line;
import de.starface.ch.routing.DialedExtensionClassifier;
import de.starface.ch.routing.bo.impl.CallRoutingServiceImpl;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The host function DialOverLine (ExtendedRouting): the number dialled over the named line.
 */
class DialOverLineTest {
    private final CallRoutingServiceImpl routing = new CallRoutingServiceImpl();
    private final GenericApplicationContext host = new GenericApplicationContext();
    /**
     * A random logger name lets the error check pick out only this instance's lines from
     * LogComponent.recordedLines.
     */
    private final String logName = "dial-" + UUID.randomUUID();
    private final RuntimeEnvironmentImpl env = new RuntimeEnvironmentImpl(null, new LogComponent().getLogger(logName), host);

    DialOverLineTest() {
        CallModel callModel = new CallModel();
        callModel.getLineMapper().addLine(new Line(1, "Telekom"));
        callModel.getLineMapper().addLine(new Line(2, "Sipgate"));
        host.registerBean(CallModel.class, () -> callModel);
        // The global line configuration gets "0"; the dial test expects 0721555 to go out as
        // 721555, with its leading 0 removed.
        host.registerBean(CallService.class, () -> new CallService(new GlobalLineConfiguration("0")));
        host.registerBean(PojoFactoryFacade.class, PojoFactoryFacade::new);
        host.registerBean(DialedExtensionClassifier.class, DialedExtensionClassifier::new);
        host.registerBean(CallRoutingServiceImpl.class, () -> routing);
        host.refresh();
        // This channel appears as the first field of each recorded Dial.
        env.setCallerChannelName("SIP/4711-0001");
    }

    @AfterEach
    void close() {
        host.close();
    }

    @Test
    void dialsTheNumberOverTheNamedLine() {
        dial("0721555", "Sipgate");
        // A Dial holds the caller channel, the list of line names and the number sent.
        assertEquals(List.of(new CallRoutingServiceImpl.Dial("SIP/4711-0001", List.of("Sipgate"), "721555")), routing.dials);
    }

    @Test
    void blankOrUnknownLineEndsWithTheLogMessage() {
        // A blank name fails as an invalid line name; sipgate in lower case is not found, so line
        // names match case-sensitively.
        dial("0721555", " ");
        dial("0721555", "sipgate");
        assertTrue(routing.dials.isEmpty());
        List<String> errors = LogComponent.recordedLines().stream().filter(l -> l.contains(" ERROR [" + logName + "] ")).toList();
        // Exactly one ERROR line per failed call, in call order.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).endsWith("invalid line name") && errors.get(1).endsWith("line not found"), errors.toString());
    }

    private void dial(String number, String line) {
        // A new function per call, so field values never carry over between dials.
        ExtendedRouting function = new ExtendedRouting();
        function.phoneNumber = number;
        function.lineName = line;
        function.execute(env);
    }
}
