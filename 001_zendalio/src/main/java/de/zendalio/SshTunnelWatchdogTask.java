/*
 * Runs the SSH tunnel watchdog every 20 seconds in fixed-delay mode, after an initial delay of
 * 2000. Each run builds a new SshTunnelService from the environment, so this class keeps no state
 * between runs.
 */
package de.zendalio;

import java.util.concurrent.TimeUnit;

public class SshTunnelWatchdogTask extends BaseTimerTask {
    public static final String TASK_NAME = "ssh-tunnel-watchdog";
    public static final long PERIOD_MS = TimeUnit.SECONDS.toMillis(20);
    private final ModuleEnvironment context;

    public SshTunnelWatchdogTask(ModuleEnvironment context) {
        super(context, true, PERIOD_MS, TASK_NAME, ScheduleMode.FIXED_DELAY, true);
        this.context = context;
        this.setInitialDelay(2000);
    }

    @Override
    protected void runCommand() {
        new SshTunnelService(context).runWatchdog();
    }
}
