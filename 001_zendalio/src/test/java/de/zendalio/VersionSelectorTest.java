/*
 * Checks how VersionSelector.selectBestVersions picks from a fixed six-entry catalog. It looks at
 * which entries a host version and a release channel admit, and which of those are free. It also
 * checks that an installed version above every admitted entry is kept rather than lowered, and
 * that a null catalog gives an empty list with the installed version as the result.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionSelectorTest {

    /**
     * Builds one catalog entry; entries 10, 13 and 14 have null min and max and are admitted on
     * every host version used below.
     */
    private static ModuleCatalogEntry v(int number, ReleaseChannel channel, String min, String max, boolean free) {
        ModuleCatalogEntry version = new ModuleCatalogEntry();
        version.moduleVersion = number;
        version.channel = channel;
        version.minSfVersion = min;
        version.maxSfVersion = max;
        version.free = free;
        return version;
    }

    private final List<ModuleCatalogEntry> catalog = List.of(v(10, ReleaseChannel.REL, null, null, true),
            v(11, ReleaseChannel.LTS, "9.0", "9.2", true), v(12, ReleaseChannel.REL, "9.0", null, false),
            v(13, ReleaseChannel.BETA, null, null, true), v(14, ReleaseChannel.ALPHA, null, null, false),
            v(15, ReleaseChannel.REL, "9.10", null, true));

    @Test
    void ringAndHostVersionDecideWhatIsCompatible() {
        VersionSelector selector = new VersionSelector("9.2.1");
        VersionSearchResult rel = selector.selectBestVersions(0, catalog, ReleaseChannel.REL);
        // Under REL the BETA and ALPHA entries 13 and 14 are passed over, so 12 (min 9.0, no max)
        // is the newest admitted.
        assertEquals(12, rel.newestCompatibleVersion);
        // 11 ends at host "9.2", 15 needs "9.10" (newer than "9.2").
        assertEquals(10, rel.newestCompatibleFreeVersion);
        // The full list also holds entries this host cannot run: its first element is 15, the
        // highest number, though 15 needs a newer host.
        assertEquals(15, rel.allModuleVersions.get(0).moduleVersion);
        // BETA reaches the BETA entry 13 but not 14, which is ALPHA.
        assertEquals(13, selector.selectBestVersions(0, catalog, ReleaseChannel.BETA).newestCompatibleFreeVersion);
        // ALPHA admits entry 14, which has no host bounds.
        assertEquals(14, selector.selectBestVersions(0, catalog, ReleaseChannel.ALPHA).newestCompatibleVersion);
        // LTS sees only LTS versions.
        assertEquals(11, new VersionSelector("9.2").selectBestVersions(3, catalog, ReleaseChannel.LTS).newestCompatibleVersion);
        // On host 9.10 the minimum of entry 15 is met, so 15 becomes the newest free version.
        assertEquals(15, new VersionSelector("9.10").selectBestVersions(0, catalog, ReleaseChannel.REL).newestCompatibleFreeVersion);
    }

    @Test
    void neverProposesADowngradeAndCopesWithoutCatalog() {
        // Installed 12 is above the only free REL entry admitted on 9.2, which is 10, so both
        // results stay at 12 instead of dropping lower.
        VersionSearchResult fromNewer = new VersionSelector("9.2").selectBestVersions(12, catalog, ReleaseChannel.REL);
        assertEquals(12, fromNewer.newestCompatibleVersion);
        assertEquals(12, fromNewer.newestCompatibleFreeVersion);
        // A null catalog is accepted: the list comes back empty and the installed 5 is returned as
        // the newest version.
        VersionSearchResult none = new VersionSelector("9.2").selectBestVersions(5, null, ReleaseChannel.REL);
        assertTrue(none.allModuleVersions.isEmpty());
        assertEquals(5, none.newestCompatibleVersion);
    }
}
