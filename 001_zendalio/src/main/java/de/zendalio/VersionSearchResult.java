package de.zendalio;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of {@link VersionSelector#selectBestVersions}: the whole catalog and the best versions for this system.
 */
@ApiModel
public class VersionSearchResult {

    public List<ModuleCatalogEntry> allModuleVersions = new ArrayList<>();

    /** Newest version that fits the host version and release ring, never below the installed one. */
    public int newestCompatibleVersion;

    /** Like newestCompatibleVersion, but only among the free versions. */
    public int newestCompatibleFreeVersion;
}
