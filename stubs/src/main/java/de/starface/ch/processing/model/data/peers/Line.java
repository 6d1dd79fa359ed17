/* Stand-in for the PBX host's line (a trunk) in its call model: id and configuration name. */
package de.starface.ch.processing.model.data.peers;

public class Line {
    private final int id;
    private final String configurationName;

    public Line(int id, String configurationName) {
        this.id = id;
        this.configurationName = configurationName;
    }

    public int getId() {
        return id;
    }

    public String getConfigurationName() {
        return configurationName;
    }
}
