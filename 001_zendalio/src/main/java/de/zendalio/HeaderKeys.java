package de.zendalio;

/**
 * Names of the HTTP headers RequestHeaderBuilder sends to the update server.
 */
public final class HeaderKeys {
    /** Product, version and module of the caller, in the form of a user agent. */
    public static final String HEADER_KEY = "User-Agent";
    /** STAT-encrypted server licence, user limit, hardware id and organisation. */
    public static final String STAT_INSTANCE_KEY = "X-Stat-Instance";
    /** STAT-encrypted id, name, version, instance count and vendor of the requested module. */
    public static final String STAT_MODULE_KEY = "X-Stat-Module";

    private HeaderKeys() {
    }
}
