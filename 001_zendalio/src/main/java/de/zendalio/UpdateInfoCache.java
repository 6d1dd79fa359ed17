package de.zendalio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cache of fetched update catalogs per module id. It lives in the module scope, so all instances of the module share
 * it; empty catalogs are cached too, so a module without catalog is not asked for again and again.
 */
@Component
public class UpdateInfoCache {

    private static final String SCOPE_KEY = "UPDATE_INFO_CACHE";

    private final Map<String, Entry> entries;

    @Autowired
    @SuppressWarnings("unchecked")
    public UpdateInfoCache(ModuleEnvironment env) {
        this.entries = (Map<String, Entry>) new ModuleScopes(env).getModuleScope()
                .computeIfAbsent(SCOPE_KEY, k -> new ConcurrentHashMap<String, Entry>());
    }

    /**
     * @return the cached catalog, or null when there is none or it is older than ttlMillis
     */
    public ModuleInfo3 get(String moduleId, long ttlMillis) {
        Entry entry = entries.get(moduleId);
        if (entry == null || System.currentTimeMillis() - entry.storedAt > ttlMillis) {
            return null;
        }
        return entry.info;
    }

    public void put(String moduleId, ModuleInfo3 info) {
        if (moduleId != null && info != null) {
            entries.put(moduleId, new Entry(info, System.currentTimeMillis()));
        }
    }

    public int size() {
        return entries.size();
    }

    public void invalidate(String moduleId) {
        entries.remove(moduleId);
    }

    private record Entry(ModuleInfo3 info, long storedAt) {
    }
}
