package de.zendalio;

import java.util.Map;

/**
 * Lets one provider alert per key (provider and failure kind) through per hour. The time of the
 * last alert is kept in the given map - the host's system scope - so it survives module restarts
 * and is shared by all instances.
 */
public class ProviderAlertThrottle {

    static final long ALERT_INTERVAL_MS = 60L * 60L * 1000L;
    private static final String KEY_PREFIX = "provider-alert-";

    private final Map<Object, Object> scope;

    @SuppressWarnings("unchecked")
    public ProviderAlertThrottle(Map<?, ?> scope) {
        this.scope = (Map<Object, Object>) scope;
    }

    public static String buildKey(String providerKey, ErrorKind kind) {
        return KEY_PREFIX + providerKey + "|" + kind;
    }

    /**
     * True when an alertable failure under this key was not alerted within the last hour; the time
     * is then recorded. Check and record happen under the map's lock.
     */
    public boolean shouldAlert(String key, boolean alertable, long nowMs) {
        if (!alertable) {
            return false;
        }
        synchronized (scope) {
            Object last = scope.get(key);
            if (last instanceof Long lastMs && nowMs - lastMs < ALERT_INTERVAL_MS) {
                return false;
            }
            scope.put(key, nowMs);
            return true;
        }
    }
}
