/*
 * Looks up progress trackers by a name prefix through ProgressListRegistry in three ways: the
 * cached list, the full list, and a single first entry. The prefix is passed through unchanged to
 * each lookup.
 */
package de.zendalio;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProgressListController {

    private final ProgressListRegistry progressService;

    @Autowired
    public ProgressListController(ProgressListRegistry progressService) {
        this.progressService = progressService;
    }

    @CoreCommand(command = "GET_ALL_ACTIVE_PROGRESS_LISTS", async = false)
    public List<ProgressTracker> getAllActiveProgressLists(String prefix) {
        // The ACTIVE command reads the cached list, while GET_ALL_PROGRESS_LISTS below calls
        // getProgressList.
        return progressService.getCachedProgressList(prefix);
    }

    @CoreCommand(command = "GET_ALL_PROGRESS_LISTS", async = false)
    public List<ProgressTracker> getAllProgressLists(String prefix) {
        return progressService.getProgressList(prefix);
    }

    @CoreCommand(command = "GET_NEWEST_PROGRESS_LIST", async = false)
    public ProgressTracker getNewestProgressList(String prefix) {
        return progressService.getFirstProgress(prefix);
    }
}
