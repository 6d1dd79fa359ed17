/*
 * Fetches per-module release catalogs as JSON over HTTP and caches them, with each caller choosing
 * how old an entry may be. Every lookup goes through resolveModuleInfo. It answers from the cache
 * when an entry is young enough, and otherwise downloads using headers from the header builder.
 * refreshCachedCatalog also reduces this module's catalog to a version selection, kept in a static
 * field that the updater reads.
 */
package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleVersionResolver {
    private static final String updateBaseUrl = "https://updates.module-store.example/";

    private final LegacyConfigStore settings;
    private final ModuleLogger logger;
    private final RequestHeaderBuilder headerBuilder;
    private final ModuleDescriptor systemInfo;
    private final ModuleInstanceService moduleStore;
    private final VersionSelector versionSelector;
    private final UpdateInfoCache infoCache;

    @Autowired
    public ModuleVersionResolver(LegacyConfigStore settings, ModuleLogger logger, RequestHeaderBuilder headerBuilder, ModuleDescriptor systemInfo, ModuleInstanceService moduleStore, VersionSelector versionSelector, UpdateInfoCache infoCache) {
        this.settings = settings;
        this.logger = logger;
        this.headerBuilder = headerBuilder;
        this.systemInfo = systemInfo;
        this.moduleStore = moduleStore;
        this.versionSelector = versionSelector;
        this.infoCache = infoCache;
    }

    public ModuleVersionResolver(ModuleEnvironment ctx) {
        this.settings = ctx.getBridge();
        this.logger = ctx.getLogger();
        this.headerBuilder = new RequestHeaderBuilder(ctx);
        this.systemInfo = new ModuleDescriptor(ctx);
        this.moduleStore = new ModuleInstanceService(ctx);
        this.versionSelector = new VersionSelector(ctx);
        this.infoCache = new UpdateInfoCache(ctx);
    }

    /**
     * Skips modules with an empty vendor or one of the two reserved id prefixes. A forced run
     * accepts cache entries up to 23 hours old, a normal run up to 7 days. verbose follows force,
     * so normal runs log nothing.
     */
    public void refreshModules(boolean force) {
        long ttlMillis = force ? TimeUnit.HOURS.toMillis(23) : TimeUnit.DAYS.toMillis(7);
        for (ModuleInfo module : moduleStore.getCustomModuleInfos()) {
            if (module.vendor.isEmpty() || module.id.startsWith("starface") || module.id.startsWith("vertico")) continue;
            resolveModuleInfo(module.id, ttlMillis, force);
        }
    }

    /**
     * Accepts a cached catalog up to one day old; getRecentModuleInfo allows only five minutes.
     */
    public ModuleCatalog getModuleInfo(String moduleId) {
        return this.resolveModuleInfo(moduleId, TimeUnit.DAYS.toMillis(1), true);
    }

    public ModuleCatalog getRecentModuleInfo(String moduleId) {
        return this.resolveModuleInfo(moduleId, TimeUnit.MINUTES.toMillis(5), true);
    }

    /**
     * Static, so every resolver instance, including those built from a ModuleEnvironment, shares
     * one selection. It stays null until refreshCachedCatalog first runs.
     */
    private static VersionSearchResult cachedCatalog = null;

    public VersionSearchResult getCachedCatalog() {
        return cachedCatalog;
    }

    public void refreshCachedCatalog(boolean force) {
        String moduleId = systemInfo.getModuleId();
        long currentVersion = systemInfo.getModuleVersion();
        ReleaseChannel channel = this.settings.getVersionRing();

        // A forced refresh accepts a cached catalog up to 10 minutes old, a normal one up to 47
        // hours. A null catalog hands null versions to the selector.
        ModuleCatalog versionInfo = this.resolveModuleInfo(moduleId, force ? TimeUnit.MINUTES.toMillis(10) : TimeUnit.HOURS.toMillis(47), true);
        List<ModuleCatalogEntry> versions = (versionInfo != null) ? versionInfo.versions : null;
        cachedCatalog = versionSelector.selectBestVersions(currentVersion, versions, channel);
    }

    private ModuleCatalog resolveModuleInfo(String moduleId, long ttlMillis, boolean verbose) {
        ModuleCatalog match = this.infoCache.get(moduleId, ttlMillis);
        if (match != null) {
            if (verbose) this.logger.trace("Resolved module information from cache... (" + moduleId + ")");
            return match;
        }
        if (verbose) {
            this.logger.trace("Unable to resolve from cache. There's " + this.infoCache.size() + " entries in the cache.");
        }

        try {
            // The system property de.zendalio.update.url (ending in '/') points the catalog elsewhere.
            String url = System.getProperty("de.zendalio.update.url", updateBaseUrl) + moduleId + ".json";

            if (verbose) {
                this.logger.trace("Fetch module versions from " + url);
            }

            match = JsonUtils.fromUrlWithAuth(new URL(url), new TypeReference<ModuleCatalog>() {
            }, this.headerBuilder, moduleId);
            this.infoCache.put(moduleId, match);
            return match;
        } catch (FileNotFoundException e) {
            if (verbose) {
                this.logger.trace("No module info data found.");
            }
            this.infoCache.put(moduleId, new ModuleCatalog());
        } catch (Exception e) {
            if (verbose) {
                this.logger.logStackTrace(e);
            }
        }
        return new ModuleCatalog();
    }

}
