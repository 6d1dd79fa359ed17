/*
 * Evicts cached transcripts from the module scope map. Each key is the module instance id followed
 * by cacheKey. cacheKey is the bare file id, or for a layout variant the file id plus a dash and
 * five hex characters from the layout key's MD5.
 */
package de.zendalio;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TranscriptCache {
    private final ModuleDescriptor descriptor;
    private final ModuleScopes cache;

    @Autowired
    public TranscriptCache(ModuleDescriptor descriptor, ModuleScopes cache) {
        this.descriptor = descriptor;
        this.cache = cache;
    }

    public TranscriptCache(ModuleEnvironment moduleEnvironment) {
        this.descriptor = new ModuleDescriptor(moduleEnvironment);
        this.cache = new ModuleScopes(moduleEnvironment);
    }

    public void evict(String fileId) {
        // An empty layout key makes cacheKey return the bare file id.
        evictVariant(fileId, "");
    }

    public void evictVariant(String fileId, String layoutKey) {
        String key = descriptor.getModuleInstanceId() + cacheKey(fileId, layoutKey);
        cache.getModuleScope().remove(key);
    }

    public void evictPrefix(String filePrefix) {
        String keyPrefix = descriptor.getModuleInstanceId() + filePrefix;
        Map<Object, Object> scope = cache.getModuleScope();
        synchronized (scope) {
            // Removes every string key starting with instance id plus prefix. That covers a file's
            // base entry and all its layout variants, and also any other file id that begins with
            // the same text. The lock only excludes code that synchronizes on the same map.
            scope.keySet().removeIf(key -> key instanceof String stringKey && stringKey.startsWith(keyPrefix));
        }
    }

    public String cacheKey(String fileId, String layoutKey) {
        if (StringUtils.isBlank(layoutKey)) {
            return fileId;
        }
        // For example, file "abc" with layout "wide" gives "abc-" followed by the first five hex
        // digits of the MD5 of "wide".
        String layoutSuffix = DigestUtils.md5Hex(layoutKey).substring(0, 5);
        return fileId + "-" + layoutSuffix;
    }
}
