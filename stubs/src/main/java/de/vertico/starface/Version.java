/* Stand-in for the PBX host's version information (from the setting host.pbx.version, as the example host reads it). */
package de.vertico.starface;

public final class Version {
    private Version() {
    }

    public static String buildVersion() {
        return System.getProperty("host.pbx.version", "9.0.0");
    }
}
