/*
 * Exports a configuration backup through ConfigBackupService once a day, with START_TIME at 00:30.
 */
package de.zendalio;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

public class TempBackupTask extends BaseTimerTask {
    public static final String TASK_NAME = "tt-temp-backup";
    public static final long PERIOD_MS = TimeUnit.DAYS.toMillis(1);
    public static final LocalTime START_TIME = LocalTime.of(0, 30);
    private final ModuleEnvironment context;


    public TempBackupTask(ModuleEnvironment context) {
        super(context, false, PERIOD_MS, TASK_NAME, ScheduleMode.FIXED_RATE, false);
        super.setStartAt(START_TIME);
        this.context = context;
    }

    @Override
    protected void runCommand() {
        // The disable flag is read on every run, so changing it takes effect at the next scheduled
        // time without rescheduling the task.
        if (context.getBridge().isDisableTempBackup()) {
            logger.trace("Temp backup is disabled. Skip");
            return;
        }
        new ConfigBackupService(context).exportBackup();
    }
}
