/*
 * Reads loosely typed values from a parameter map, falling back on a default or empty string when
 * a key is absent, and appends key=value pairs to a query string.
 */
package de.zendalio;

import java.util.Map;

/**
 * Small config/param value helpers.
 */
public final class ParamValues {
    private ParamValues() {}

    public static boolean getBoolean(Map<String, Object> params, String key, boolean defaultValue) {
        Object value = params.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Boolean b) return b;
        // Any non-Boolean is judged by its trimmed text: " TRUE " and 1 count as true, while "yes"
        // or 2 count as false.
        String s = String.valueOf(value).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static String getString(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    public static void appendParam(StringBuilder query, String key, String value) {
        // An ampersand is added only after existing text, so "a=1" followed by ("b","2") gives
        // "a=1&b=2".
        if (query.length() > 0) query.append("&");
        query.append(key).append("=").append(value);
    }
}
