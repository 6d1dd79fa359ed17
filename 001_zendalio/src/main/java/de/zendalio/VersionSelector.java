package de.zendalio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Picks the best module versions of a catalog for the running host and the chosen release ring.
 */
@Component
public class VersionSelector {

    private final String hostVersion;

    @Autowired
    public VersionSelector(ModuleEnvironment env) {
        this(VersionUtils.getStarfaceVersion(env.getRuntimeEnvironment()));
    }

    VersionSelector(String hostVersion) {
        this.hostVersion = hostVersion;
    }

    /**
     * A version is compatible when its ring is the chosen ring or a more stable one (ALPHA sees every ring, LTS only
     * LTS) and the host version lies within its bounds. Versions below the installed one are never proposed; when
     * nothing fits, the installed version is the answer.
     *
     * @param currentVersion installed version, 0 when not installed
     * @param versions       catalog entries, may be null
     * @param channel        chosen release ring
     */
    public VersionSearchResult selectBestVersions(long currentVersion, List<ModuleCatalogEntry> versions, ReleaseChannel channel) {
        VersionSearchResult result = new VersionSearchResult();
        if (versions != null) {
            result.allModuleVersions = new ArrayList<>(versions);
            result.allModuleVersions.sort(Comparator.comparingInt((ModuleCatalogEntry v) -> v.moduleVersion).reversed());
        }
        int current = (int) currentVersion;
        result.newestCompatibleVersion = current;
        result.newestCompatibleFreeVersion = current;
        ReleaseChannel ring = channel != null ? channel : ReleaseChannel.REL;
        for (ModuleCatalogEntry version : result.allModuleVersions) {
            if (version == null || version.moduleVersion < current || !isCompatible(version, ring)) {
                continue;
            }
            result.newestCompatibleVersion = Math.max(result.newestCompatibleVersion, version.moduleVersion);
            if (version.free) {
                result.newestCompatibleFreeVersion = Math.max(result.newestCompatibleFreeVersion, version.moduleVersion);
            }
        }
        return result;
    }

    private boolean isCompatible(ModuleCatalogEntry version, ReleaseChannel ring) {
        ReleaseChannel versionRing = version.channel != null ? version.channel : ReleaseChannel.REL;
        if (versionRing.ordinal() < ring.ordinal()) {
            return false;
        }
        // An unknown host version can't be checked against the bounds.
        if (StringUtils.isBlank(hostVersion)) {
            return true;
        }
        if (StringUtils.isNotBlank(version.minSfVersion) && compareVersions(hostVersion, version.minSfVersion) < 0) {
            return false;
        }
        return StringUtils.isBlank(version.maxSfVersion) || compareVersions(hostVersion, version.maxSfVersion) <= 0;
    }

    /**
     * Compares dotted versions part by part ("9.1" &lt; "9.10"); missing parts and non-numeric parts count as 0.
     */
    static int compareVersions(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? leadingNumber(left[i]) : 0;
            int r = i < right.length ? leadingNumber(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        String digits = part.replaceAll("^(\\d*).*$", "$1");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
