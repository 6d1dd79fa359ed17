/* Stand-in for the PBX host's persister: the host keeps module values in memory here. */
package de.vertico.starface.module.core.runtime.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class MemoryPersister implements IPersister {

    private final Map<String, TreeMap<String, List<Object>>> scopes = new ConcurrentHashMap<>();

    private TreeMap<String, List<Object>> scope(String scope) {
        return scopes.computeIfAbsent(scope, s -> new TreeMap<>());
    }

    /** SQL LIKE: '%' any run, '_' one character, everything else literal. */
    static Pattern like(String keyPattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : keyPattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public Object getValue(String scope, String key) {
        synchronized (scopes) {
            List<Object> values = scope(scope).get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    @Override
    public List<Object> getValues(String scope, String keyPattern) {
        List<Object> result = new ArrayList<>();
        getKeyValueMap(scope, keyPattern).values().forEach(result::addAll);
        return result;
    }

    @Override
    public List<String> getKeys(String scope, String keyPattern) {
        return new ArrayList<>(getKeyValueMap(scope, keyPattern).keySet());
    }

    @Override
    public Map<String, List<Object>> getKeyValueMap(String scope, String keyPattern) {
        Pattern pattern = like(keyPattern);
        Map<String, List<Object>> result = new LinkedHashMap<>();
        synchronized (scopes) {
            scope(scope).forEach((key, values) -> {
                if (pattern.matcher(key).matches()) {
                    result.put(key, new ArrayList<>(values));
                }
            });
        }
        return result;
    }

    @Override
    public void setValue(String scope, List<String> keys, Object value) {
        synchronized (scopes) {
            for (String key : keys) {
                List<Object> values = new ArrayList<>();
                values.add(value);
                scope(scope).put(key, values);
            }
        }
    }

    @Override
    public void deleteValues(String scope, String keyPattern) {
        Pattern pattern = like(keyPattern);
        synchronized (scopes) {
            scope(scope).keySet().removeIf(key -> pattern.matcher(key).matches());
        }
    }
}
