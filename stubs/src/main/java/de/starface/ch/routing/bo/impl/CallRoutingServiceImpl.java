/* Stand-in for the PBX host's call routing: dials over lines are recorded, not placed. */
package de.starface.ch.routing.bo.impl;

import de.starface.ch.processing.bo.api.pojo.data.PojoLine;
import de.starface.ch.routing.DialedExtension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallRoutingServiceImpl {

    /** One dial asked for: from the channel, over the lines (configuration names), to the number. */
    public record Dial(String channel, List<String> lines, String number) {
    }

    public final List<Dial> dials = new CopyOnWriteArrayList<>();

    public void dialLines(String channel, List<PojoLine> lines, DialedExtension extension) {
        dials.add(new Dial(channel, lines.stream().map(PojoLine::getLineConfigurationName).toList(), extension.getDialedNumber()));
    }
}
