/*
 * Wraps Asterisk channel operations of the call platform: sending a command and collecting its
 * result lines, running an Asterisk application on a channel, and reading or writing channel
 * variables. Each channel method first rejects a blank channel or name with a trace log and
 * returns without calling the platform. The two constructors take the same three collaborators,
 * either by Spring injection or from a ModuleEnvironment's bean lookup.
 */
package de.zendalio;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.callactions.CallActions;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsteriskChannelHelper {
    private final CallActions callActions;
    private final ModuleLogger log;
    private final ModuleBusinessObject moduleBusinessObject;

    @Autowired
    public AsteriskChannelHelper(CallActions callActions, ModuleLogger logger, ModuleBusinessObject moduleBusinessObject) {
        this.callActions = callActions;
        log = logger;
        this.moduleBusinessObject = moduleBusinessObject;
    }

    public AsteriskChannelHelper(ModuleEnvironment environment) {
        this.callActions = environment.getBean(CallActions.class);
        this.log = environment.getLogger();
        this.moduleBusinessObject = environment.getBean(ModuleBusinessObject.class);
    }

    public List<String> sendCommandForResults(String command) {
        // Each call tags the request with a fresh random UUID string, so identical commands sent
        // at the same time get distinct identifiers.
        return callActions.sendCommandActionForResultList(command, UUID.randomUUID().toString());
    }

    public void executeApplication(String channel, String command, String... arguments) {
        if(StringUtils.isBlank(channel) || StringUtils.isBlank(command)) {
            log.trace("channel name or application command blank");
            return;
        }

        try {

            moduleBusinessObject.executeAsteriskApplicationCommand(channel, command, arguments);
        }catch (NoSuchMethodError e) {
            throw new RuntimeException("This method is not compatible with STARFACE 6.7 and older", e);
        }
    }
    public String getChannelVariable(String channel, String variable) {
        if(StringUtils.isBlank(channel) || StringUtils.isBlank(variable)) {
            log.trace("channel name or name blank");
            // Blank input yields null, so callers cannot tell it apart from a null returned by the
            // lookup itself.
            return null;
        }

        return moduleBusinessObject.getChannelVariable(channel, variable);
    }
    public void setChannelVariable(String channel, String variable, String value) {
        if(StringUtils.isBlank(channel) || StringUtils.isBlank(variable)) {
            log.trace("channel name or name blank");
            return;
        }

        // Only the channel and name are checked; the value is passed on as given, null or blank
        // included.
        moduleBusinessObject.setChannelVariable(channel, variable, value);
    }
}
