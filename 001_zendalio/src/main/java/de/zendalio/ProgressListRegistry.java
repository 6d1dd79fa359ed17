/*
 * Keeps ProgressTracker objects per string key in two tiers: active ones in an in-memory map held
 * in the module scope, archived ones in LegacyConfigStore. Reads list active entries before stored
 * ones, and archiveProgress moves a tracker from memory to the head of the stored list.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProgressListRegistry {

    private final LegacyConfigStore store;
    private final Map<String, List<ProgressTracker>> progressLists;

    @Autowired
    private ProgressListRegistry(LegacyConfigStore store, ModuleScopes scopes) {
        this.store = store;
        // The map lives in the module scope under one key, so every registry built on the same
        // scope shares it; the first caller creates it.
        progressLists = (Map<String, List<ProgressTracker>>) scopes.getModuleScope().computeIfAbsent("PROGRESS_LISTS_CACHE", k -> new ConcurrentHashMap<>(100));
    }

    public ProgressListRegistry(ModuleEnvironment appServices) {
        store = appServices.getBridge();
        progressLists = (Map<String, List<ProgressTracker>>) new ModuleScopes(appServices).getModuleScope().computeIfAbsent("PROGRESS_LISTS_CACHE", k -> new ConcurrentHashMap<>(100));
    }

    public List<ProgressTracker> getProgressList(String key) {
        return getProgressListLimited(key, 0);
    }

    /**
     * Example: 3 active, limit 5, so stored ones are appended, say 4, making 7, cut to 5. With 6
     * active the store is skipped; a limit below 1 returns all.
     */
    public List<ProgressTracker> getProgressListLimited(String key, int maxLimit) {
        List<ProgressTracker> progressList = new ArrayList<>(getCachedProgressList(key));
        if (maxLimit < 1 || progressList.size() < maxLimit) {
            progressList.addAll(this.store.getProgressList(key));
        }
        if (maxLimit > 0 && progressList.size() > maxLimit) {
            return Collections.unmodifiableList(progressList.subList(0, maxLimit));
        }
        return Collections.unmodifiableList(progressList);
    }

    public List<ProgressTracker> getCachedProgressList(String key) {
        // The view wraps the live synchronized list, so callers below copy it before iterating to
        // avoid concurrent modification.
        return Collections.unmodifiableList(this.progressLists.getOrDefault(key, Collections.emptyList()));
    }

    public <E extends Enum<E>> ProgressTracker findProgress(Enum<E> key, String id) {
        return findProgressByName(key.name(), id);
    }

    public ProgressTracker findProgressByName(String key, String id) {
        for (ProgressTracker progress : new ArrayList<>(getCachedProgressList(key))) {
            // StringUtils.equals is null-safe, so a null id matches a tracker whose id is null;
            // the first match in newest-first order wins.
            if (StringUtils.equals(id, progress.getId())) {
                return progress;
            }
        }
        return null;
    }

    public ProgressTracker getFirstProgress(String key) {
        List<ProgressTracker> progressList = new ArrayList<>(getCachedProgressList(key));
        if (!progressList.isEmpty()) {
            return progressList.get(0);
        }

        progressList = this.store.getProgressList(key);
        if (!progressList.isEmpty()) {
            return progressList.get(0);
        }

        return null;
    }

    public <E extends Enum<E>> ProgressTracker createProgressForType(Enum<E> type, String id) {
        return createProgressAt(type.name(), id, 0);
    }

    public <E extends Enum<E>> ProgressTracker createProgressAtIndexForType(Enum<E> type, String id, int index) {
        return createProgressAt(type.name(), id, index);
    }

    public ProgressTracker createProgress(String key, String id) {
        return createProgressAt(key, id, 0);
    }

    public ProgressTracker createProgressAt(String key, String id, int index) {
        ProgressTracker progress = new ProgressTracker(key, id, index);
        progress.setProgressListManager(this);
        // Inserting at index 0 keeps each active list newest first; the list is created
        // synchronized on first use of a key.
        this.progressLists.computeIfAbsent(key, k -> Collections.synchronizedList(new LinkedList<>()))
                .add(0, progress);
        return progress;
    }

    public void archiveProgress(ProgressTracker progress) {
        String progressKey = progress.getType();
        progress.complete();
        // Locking the store serializes this read-modify-write of the stored list against other
        // callers locking the same store.
        synchronized (this.store) {
            List<ProgressTracker> storedList = this.store.getProgressList(progressKey);
            storedList.add(0, progress);
            this.store.setProgressList(progressKey, storedList);
        }
        // Removal happens after storing, so a reader in between can see the tracker in both tiers.
        this.progressLists.get(progressKey).remove(progress);
    }

    public void removeProgress(ProgressTracker progress) {
        progress.complete();
        this.progressLists.get(progress.getType()).remove(progress);
    }
}
