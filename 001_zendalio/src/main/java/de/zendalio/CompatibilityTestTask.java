/*
 * Schedules a daily check that has ModuleVersionResolver refresh module data, passing whether this
 * installation is the one fixed test system. The constructor sets the first run. The test system
 * starts after a short initial delay. Every other system starts at a random time between 00:01:01
 * and 00:59:59, so installations do not all run at once.
 */
package de.zendalio;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

public class CompatibilityTestTask extends BaseTimerTask {
    public static final String TASK_NAME = "test-module-compatibility";
    public static final long PERIOD_MS = TimeUnit.DAYS.toMillis(1);
    private final ModuleEnvironment context;
    private final boolean isTestSystem;

    public CompatibilityTestTask(ModuleEnvironment context) {
        super(context, false, PERIOD_MS, TASK_NAME, ScheduleMode.FIXED_RATE, true);
        this.context = context;
        ModuleDescriptor moduleDescriptor = new ModuleDescriptor(context);
        String starfaceId = moduleDescriptor.starfaceId();
        // The flag is computed once, at construction, and runCommand reuses it on every run.
        this.isTestSystem = starfaceId.equals("c2ccd2c1-d74b-48c4-a462-2c1b2eb97eb7");

        if (isTestSystem) {
            // The test system runs shortly after start
            this.setInitialDelay(5);
        } else {
            // Random start time after midnight to spread the load
            this.setStartAt(LocalTime.of(0, randomMinute(), randomMinute()));
        }
    }

    @Override
    protected void runCommand() {
        new ModuleVersionResolver(context).refreshModules(isTestSystem);
    }

    // Random value from 1 to 59
    private int randomMinute() {
        // Math.random() lies in [0, 1), so the product truncates to 0 through 58 before the +1;
        // for example, 0.999 gives 58 + 1 = 59.
        return (int) (Math.random() * 59) + 1;
    }
}
