package de.zendalio;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of the licence types an NFR system may switch to for testing (DebugController's LICENSES_FOR_TEST). They
 * are no licence keys: SET_LICENSE refuses them, and they never license the module.
 */
public final class SpecialLicenseKeys {
    /** Test the module as unlicensed. */
    public static final String UNLICENSED = "UNLICENSED";
    /** Back to the licence of the NFR server. */
    public static final String NFR = "NFR";

    private static final Set<String> KEYS = Set.of(UNLICENSED, NFR);

    private SpecialLicenseKeys() {
    }

    public static boolean isSpecialKey(String licenseKey) {
        return KEYS.contains(StringUtils.upperCase(StringUtils.trim(licenseKey)));
    }
}
