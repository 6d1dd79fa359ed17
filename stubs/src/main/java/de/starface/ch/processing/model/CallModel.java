/* Stand-in for the PBX host's call-processing model: the register of configured lines. */
package de.starface.ch.processing.model;

public class CallModel {
    private final LineMapper lineMapper = new LineMapper();

    public LineMapper getLineMapper() {
        return lineMapper;
    }
}
