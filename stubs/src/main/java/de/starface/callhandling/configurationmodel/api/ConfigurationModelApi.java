/* Stand-in for the PBX host's configuration model API (handed to the host's music-on-hold data bean). */
package de.starface.callhandling.configurationmodel.api;

public class ConfigurationModelApi {
}
