package de.zendalio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cache of fetched update catalogs per module id. It lives in the module scope, so all instances of the module share
 * it; empty catalogs are cached too, so a module without catalog is not asked for again and again. The scope holds
 * only JDK types (time stored, catalog as JSON): the host functions' copy of these classes shares it with the module's.
 */
@Component
public class UpdateInfoCache {

    private static final String SCOPE_KEY = "UPDATE_INFO_CACHE";

    private final Map<String, Map.Entry<Long, String>> entries;

    @Autowired
    @SuppressWarnings("unchecked")
    public UpdateInfoCache(ModuleEnvironment env) {
        this.entries = (Map<String, Map.Entry<Long, String>>) new ModuleScopes(env).getModuleScope()
                .computeIfAbsent(SCOPE_KEY, k -> new ConcurrentHashMap<String, Map.Entry<Long, String>>());
    }

    /**
     * @return the cached catalog, or null when there is none or it is older than ttlMillis
     */
    public ModuleCatalog get(String moduleId, long ttlMillis) {
        Map.Entry<Long, String> entry = entries.get(moduleId);
        if (entry == null || System.currentTimeMillis() - entry.getKey() > ttlMillis) {
            return null;
        }
        try {
            return JsonUtils.fromJson(entry.getValue(), ModuleCatalog.class);
        } catch (JsonOperationException e) {
            return null;
        }
    }

    public void put(String moduleId, ModuleCatalog info) {
        if (moduleId != null && info != null) {
            try {
                entries.put(moduleId, Map.entry(System.currentTimeMillis(), JsonUtils.toJson(info)));
            } catch (JsonOperationException e) {
                // not cached
            }
        }
    }

    public int size() {
        return entries.size();
    }

    public void invalidate(String moduleId) {
        entries.remove(moduleId);
    }
}
