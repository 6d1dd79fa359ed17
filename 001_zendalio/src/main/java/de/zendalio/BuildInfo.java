package de.zendalio;

/**
 * Identity and build time of the module's backend jar, read from the pom.properties Maven packs
 * into it.
 */
@SerializedData
public class BuildInfo {

    public String groupId = "";
    public String artifactId = "";
    public String version = "";
    /** Time of the jar entry in ms since the epoch, -1 when not run from a jar. */
    public long buildTime = -1;
}
