/* Stand-in for the PBX host's classified dialed number: context, number as dialed, without line prefix, and the participant. */
package de.starface.ch.routing;

import de.starface.ch.processing.ami.impl.DialplanContext;
import de.starface.ch.processing.bo.api.pojo.data.PojoParticipant;

public class DialedExtension {
    private final DialplanContext dialplanContext;
    private final String extension;
    private final String dialedNumber;
    private final String linePrefix;
    private PojoParticipant participant;

    public DialedExtension(DialplanContext dialplanContext, String extension, String dialedNumber, String linePrefix) {
        this.dialplanContext = dialplanContext;
        this.extension = extension;
        this.dialedNumber = dialedNumber;
        this.linePrefix = linePrefix;
    }

    public DialplanContext getDialplanContext() {
        return dialplanContext;
    }

    public String getExtension() {
        return extension;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public String getLinePrefix() {
        return linePrefix;
    }

    public PojoParticipant getPojoParticipant() {
        return participant;
    }

    public void setParticipant(PojoParticipant participant) {
        this.participant = participant;
    }
}
