/* Stand-in for the PBX host's configuration sections. */
package de.vertico.starface.persistence.connector.config;

public enum ConfigType {
    SIP
}
