/* Stand-in for the PBX host's line as handed to routing: its configuration name. */
package de.starface.ch.processing.bo.api.pojo.data;

public class PojoLine {
    private final String lineConfigurationName;

    public PojoLine(String lineConfigurationName) {
        this.lineConfigurationName = lineConfigurationName;
    }

    public String getLineConfigurationName() {
        return lineConfigurationName;
    }
}
