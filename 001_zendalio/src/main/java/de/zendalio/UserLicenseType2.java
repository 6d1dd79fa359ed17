/*
 * Kinds of user-limited license, each marked in a license key by its own character, which
 * separates the hash part from the hex user limit and tells LicenseFactory2 to read that limit.
 */
package de.zendalio;

public enum UserLicenseType2 {
    ALL_USERS('$', "installed user licenses"),
    UCC_USERS('/', "installed UCC-Premium user licenses"),
    LIGHT_USERS('&', "installed light user licenses"),
    TS_USERS('|', "installed terminal server user licenses"),
    ADMIN_USERS('+', "active admin users"),
    NON_ADMIN_USERS('#', "non-admin users"),

    QUEUES('\\', "iQueues"),
    GROUPS('*', "user groups");

    private char suffixChar;
    private String description;

    UserLicenseType2(char suffixChar, String description) {
        this.suffixChar = suffixChar;
        this.description = description;
    }


    public char getSuffixChar() {
        return suffixChar;
    }

    public String getDescription() {
        return description;
    }


    /**
     * The first type in declaration order whose marker appears among the last five characters
     * wins; a key of length 67 ending "$0a" has '$' at 64, which is at least 62, so it is
     * ALL_USERS. A date prefix's '$' at index 8 lies outside this window for a full-length key.
     */
    public static UserLicenseType2 fromLicenseKey(String licenseKey) {
        if (licenseKey == null)
            licenseKey = "";
        // the marker only counts within the last five characters
        int keyLength = licenseKey.length();
        for (UserLicenseType2 t : values()) {
            int pos = licenseKey.lastIndexOf(t.getSuffixChar());
            // pos >= 0 is needed because for keys of four characters or fewer a missing marker
            // (-1) would still pass the window check, as -1 >= -5 for an empty key.
            if (pos >= 0 && pos >= keyLength - 5)
                return t;
        }
        return null;
    }
}
