/*
 * Every two days, a new ModuleVersionResolver refreshes the cached module catalog, starting after
 * INITIAL_DELAY_MS of 200. The flag passed to refreshCachedCatalog is always false here.
 */
package de.zendalio;

import java.util.concurrent.TimeUnit;

public class RefreshUpdatesTask extends BaseTimerTask {
    public static final String TASK_NAME = "refresh-updates";

    public static final long INITIAL_DELAY_MS = 200;

    public static final long PERIOD_MS = TimeUnit.DAYS.toMillis(2);
    private final ModuleEnvironment context;

    public RefreshUpdatesTask(ModuleEnvironment context) {

        super(context, false, PERIOD_MS, TASK_NAME, ScheduleMode.FIXED_RATE, true);
        this.context = context;
        this.setInitialDelay(INITIAL_DELAY_MS);
    }

    @Override
    protected void runCommand() {
        this.logger.debug("Timer task: " + TASK_NAME);
        new ModuleVersionResolver(context).refreshCachedCatalog(false);
    }
}
