/*
 * Stand-in for the PBX host's dialed-number classifier: splits the external prefix off a number;
 * the participant is left for the caller to set.
 */
package de.starface.ch.routing;

import de.starface.bo.callhandling.GlobalLineConfiguration;
import de.starface.ch.processing.ami.impl.DialplanContext;
import de.starface.ch.processing.model.enums.IgnoreForwardType;

public class DialedExtensionClassifier {

    public DialedExtension getNewDialedExtensionByRequest(String callerChannel, String extension, DialplanContext context,
            IgnoreForwardType ignoreForward, GlobalLineConfiguration lineConfiguration, boolean redirected) {
        String prefix = lineConfiguration.getExternalPrefix().orElse("");
        if (!prefix.isEmpty() && extension.startsWith(prefix)) {
            return new DialedExtension(context, extension, extension.substring(prefix.length()), prefix);
        }
        return new DialedExtension(context, extension, extension, "");
    }
}
