package de.zendalio.pub;

import de.starface.bo.callhandling.CallService;
import de.starface.ch.processing.ami.impl.DialplanContext;
import de.starface.ch.processing.bo.api.pojo.PojoFactoryFacade;
import de.starface.ch.processing.bo.api.pojo.data.PojoLine;
import de.starface.ch.processing.bo.api.pojo.data.PojoParticipant;
import de.starface.ch.processing.model.CallModel;
import de.starface.ch.processing.model.data.peers.Line;
import de.starface.ch.processing.model.enums.IgnoreForwardType;
import de.starface.ch.routing.DialedExtension;
import de.starface.ch.routing.DialedExtensionClassifier;
import de.starface.ch.routing.bo.impl.CallRoutingServiceImpl;
import de.vertico.starface.module.core.runtime.IAGIJavaExecutable;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Function(name = "DialOverLine", description = "Calls a phone number over a specific line")
public class ExtendedRouting implements IAGIJavaExecutable {

    @InputVar(label = "Phonenumber to call", description = "Phone number to call")
    public String phoneNumber;

    @InputVar(label = "Line name", description = "Name of line to use for outgoing calls. If no name is entered the default routing configuration is used.")
    public String lineName = "";

    IAGIRuntimeEnvironment context;

    @Override
    public void execute(IAGIRuntimeEnvironment context) {
        // Kept in a field so tryToLogDialedExtension can log through the same environment.
        this.context = context;

        if (StringUtils.isBlank(phoneNumber)) {
            context.getLog().error("invalid phone number to call");
            return;
        }

        // A blank line name ends the call here, so the lookup below always has a name to match.
        if (StringUtils.isBlank(lineName)) {
            context.getLog().error("invalid line name");
            return;
        }

        CallService callService = context.springApplicationContext().getBean(CallService.class);
        PojoFactoryFacade pojoFactory = context.springApplicationContext().getBean(PojoFactoryFacade.class);

        context.getLog().debug("#### [Line]");

        PojoLine line = null;
        // dialLines takes a list, but this one only ever holds the single matching line.
        List<PojoLine> lines = new LinkedList<>();
        context.getLog().debug("looking for line " + lineName);

        try {
            CallModel callModel = context.springApplicationContext().getBean(CallModel.class);
            Map<Integer, Line> allLines = callModel.getLineMapper().getAllLines();

            for (Line eachLine : allLines.values()) {
                PojoLine lineTmp = pojoFactory.fromModelLine(eachLine, callService::getGlobalLineConfiguration);
                context.getLog().debug("(iteration) " + lineTmp.getLineConfigurationName());
                // The match is exact and case-sensitive, and the first match wins. If a line has
                // no configuration name, this throws, and the catch below ends the call.
                if (lineTmp.getLineConfigurationName().equals(lineName)) {
                    line = lineTmp;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            context.getLog().error(e.getMessage());
            context.getLog().trace(ExceptionUtils.getStackTrace(e));
            return;
        }

        if (line == null) {
            context.getLog().error("line not found");
            return;
        }

        context.getLog().debug("line found - configurationName: " + line.getLineConfigurationName());
        lines.add(line);

        context.getLog().debug("#### [CallLegId]");
        String callerChannel;
        try {
            callerChannel = context.getCallerChannelName();
        }
        catch (Exception e)
        {
            context.getLog().error(e.getMessage());
            context.getLog().trace(ExceptionUtils.getStackTrace(e));
            return;
        }

        // Without a caller channel there is nothing to classify or dial from, so the call ends
        // here.
        if (callerChannel == null) {
            context.getLog().error("callerChannel is empty");
            return;
        }

        context.getLog().debug("found callerChannel: " + callerChannel);

        context.getLog().debug("#### [DialedExtension]");

        DialedExtension dialedExtension;
        try {
            DialedExtensionClassifier dialedExtensionClassifier = context.springApplicationContext().getBean(DialedExtensionClassifier.class);

            dialedExtension = dialedExtensionClassifier.getNewDialedExtensionByRequest(callerChannel, phoneNumber, DialplanContext.dialstart, IgnoreForwardType.NONE, callService.getGlobalLineConfiguration(), false);
        }
        catch (Exception e)
        {
            context.getLog().error(e.getMessage());
            context.getLog().trace(ExceptionUtils.getStackTrace(e));
            return;
        }

        if (dialedExtension == null) {
            context.getLog().error("callLegID is empty");
            return;
        }

        // If the classifier leaves the participant unset, one is built from the dialed number with
        // account id 0. This keeps the participant fields logged below present.
        if (dialedExtension.getPojoParticipant() == null) {
            PojoParticipant pojoParticipant = new PojoParticipant(callService::getGlobalLineConfiguration);
            pojoParticipant.setNumber(phoneNumber);
            pojoParticipant.setAccountId(0);

            dialedExtension.setParticipant(pojoParticipant);

            context.getLog().debug("dialedExtension.pojoParticipant is empty. Use custom pojoParticipant.");
        }

        // Logging failures are caught inside this call, so they never stop the dial.
        tryToLogDialedExtension(dialedExtension);

        CallRoutingServiceImpl callRoutingService = context.springApplicationContext().getBean(CallRoutingServiceImpl.class);

        // This call is not guarded. Any exception from dialing propagates out of execute.
        callRoutingService.dialLines(callerChannel, lines, dialedExtension);
    }

    /**
     * Logs the classified extension at debug level. Any exception is logged and swallowed.
     */
    private void tryToLogDialedExtension(DialedExtension dialedExtension) {
        try {
            context.getLog().debug("dialedExtension created");
            context.getLog().debug("    dialplanContext: " + dialedExtension.getDialplanContext());
            context.getLog().debug("    dialedNumber: " + dialedExtension.getDialedNumber());
            context.getLog().debug("    extension: " + dialedExtension.getExtension());
            context.getLog().debug("    linePrefix: " + dialedExtension.getLinePrefix());
            context.getLog().debug("    pojoParticipant.accountId: " + dialedExtension.getPojoParticipant().getAccountId());
            context.getLog().debug("    pojoParticipant.name: " + dialedExtension.getPojoParticipant().getName());
            context.getLog().debug("    pojoParticipant.number: " + dialedExtension.getPojoParticipant().getNumber());
        }
        catch (Exception ex) {
            context.getLog().error(ex.getMessage());
            context.getLog().trace(ExceptionUtils.getStackTrace(ex));
        }
    }
}
