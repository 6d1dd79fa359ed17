package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for resolving the StarFACE version at runtime and for
 * constructing hierarchical module-id prefixes.
 */
public final class VersionUtils {
    private VersionUtils() {
        // utility class
    }

    /**
     * Best-effort read of the running StarFACE version.
     *
     * Tries {@code de.vertico.starface.StarfaceReleaseInfo.getVersion()} first,
     * then falls back to reading a {@code pbxVersion} bean from the
     * {@link IRuntimeEnvironment}'s Spring context.
     * Returns an empty string when neither is available.
     */
    public static String getStarfaceVersion(IRuntimeEnvironment env) {
        try {
            Class<?> releaseInfo = Class.forName("de.vertico.starface.StarfaceReleaseInfo");
            Object version = releaseInfo.getMethod("getVersion").invoke(null);
            if (version instanceof String && !((String) version).isEmpty()) {
                return (String) version;
            }
        } catch (Throwable ignored) {
            // fall through to the Spring-bean lookup below
        }

        try {
            Object context = env.getClass().getMethod("springApplicationContext").invoke(env);
            if (context == null) {
                return "";
            }
            Object bean = context.getClass().getMethod("getBean", String.class, Class.class)
                    .invoke(context, "pbxVersion", String.class);
            if (bean instanceof String) {
                return (String) bean;
            }
            return "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Build the hierarchical prefix list.
     *
     * <p>Output for {@code prefix="example.module"}, with the running
     * StarFACE reporting {@code "15.2.4"}:
     * <pre>
     *   ["example.module.sf152", "example.module.sf15", "<legacyFallback>"]
     * </pre>
     *
     * <p>If the StarFACE version string is empty or has no numeric major
     * component, the {@code .sfNN} entries are omitted; without a numeric
     * minor component only the major entry is added.
     * The legacy fallback is always the final element.
     *
     * @param sfVersion   raw StarFACE version string, may be null/empty
     * @param moduleId    module namespace prefix (must not be null/empty)
     * @param legacyFallback fully-qualified legacy module id to use as the
     *                    last resort (must not be null/empty)
     */
    public static List<String> buildPrefixes(String sfVersion, String moduleId, String legacyFallback) {
        if (moduleId == null || moduleId.isEmpty()) {
            throw new IllegalArgumentException("prefix must not be null or empty");
        }
        if (legacyFallback == null || legacyFallback.isEmpty()) {
            throw new IllegalArgumentException("legacyFallback must not be null or empty");
        }

        List<String> out = new ArrayList<>(3);

        String major = null;
        String minor = null;
        if (sfVersion != null && !sfVersion.isEmpty()) {
            String[] parts = sfVersion.split("\\.");
            if (parts.length >= 1) {
                major = leadingDigits(parts[0]);
                if (major.isEmpty()) {
                    major = null;
                }
            }
            if (major != null && parts.length >= 2) {
                minor = leadingDigits(parts[1]);
                if (minor.isEmpty()) {
                    minor = null;
                }
            }
        }

        if (major != null && minor != null) {
            out.add(moduleId + ".sf" + major + minor);
        }
        if (major != null) {
            out.add(moduleId + ".sf" + major);
        }
        out.add(legacyFallback);

        return Collections.unmodifiableList(out);
    }

    private static String leadingDigits(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
