/*
 * Two commands over the Asterisk and voicebox layers: one forwards a CLI command string to the
 * channel helper and returns its result lines, the other lists mailboxes as VoiceboxItem objects.
 * Neither keeps state of its own; each call goes straight to an injected dependency.
 */
package de.zendalio;

import de.vertico.starface.persistence.connector.VoiceboxHandler;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsteriskController {

    private final AsteriskChannelHelper asteriskService;
    private final ModuleLogger logger;
    private final VoiceboxHandler voiceboxHandler;

    @Autowired
    public AsteriskController(AsteriskChannelHelper asteriskService,
                              ModuleLogger logger,
                              VoiceboxHandler voiceboxHandler) {
        this.asteriskService = asteriskService;
        this.logger = logger;
        this.voiceboxHandler = voiceboxHandler;
    }

    @CoreCommand(command = "EXECUTE_ASTERISK_CLI_COMMAND", async = true)
    public List<String> executeAsteriskCliCommand(String command) {
        // Blank covers null, empty and whitespace-only input such as "  "; it is logged at trace
        // level and rejected before anything reaches the helper.
        if (StringUtils.isBlank(command)) {
            logger.trace("command is empty");
            throw new ApiException();
        }
        return asteriskService.sendCommandForResults(command);
    }

    @CoreCommand(command = "GET_STARFACE_MAILBOXES", async = false)
    public List<VoiceboxItem> getStarfaceMailboxes() {
        // Each entry from the handler is wrapped one-to-one in a VoiceboxItem, keeping the
        // handler's order.
        return voiceboxHandler.getVoiceboxList("", "").stream()
                .map(VoiceboxItem::new)
                .collect(Collectors.toList());
    }

}
