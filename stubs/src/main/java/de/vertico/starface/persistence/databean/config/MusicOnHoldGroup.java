/* Stand-in for the PBX host's music-on-hold group: id, name and its directory below the music-on-hold dir. */
package de.vertico.starface.persistence.databean.config;

import de.starface.callhandling.configurationmodel.api.ConfigurationModelApi;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.ResourceDataHandler;

public class MusicOnHoldGroup {
    private int id;
    private String name;

    /** The host's bean takes its data services; this stand-in needs none of them. */
    public MusicOnHoldGroup(ResourceDataHandler resourceHandler, CATConnectorPGSQL connector, ConfigurationModelApi configApi) {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Directory of the group, relative to Defaults.Asterisk.MUSIC_ON_HOLD_DIR: named as the group. */
    public String getDirectory() {
        return name;
    }
}
