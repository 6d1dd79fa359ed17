package de.zendalio;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named task of the module run on its own {@link Timer}. The first run comes after the initial delay, or at the
 * next occurrence of the start time when one is set; then it repeats as the {@link ScheduleMode} says. A failing
 * run is logged; unless the task keeps running on errors, it also cancels the task.
 * <p>
 * Started tasks are kept per module instance: starting a task replaces a running one of the same name (and id),
 * and {@link #cancelAll(String)} cancels them all when the module stops.
 */
public abstract class BaseTimerTask {

    private static final Map<String, Map<String, BaseTimerTask>> STARTED = new ConcurrentHashMap<>();

    protected final ModuleLogger logger;
    private final String moduleInstanceId;
    private final boolean daemon;
    private final long period;
    private final String name;
    private final ScheduleMode scheduleMode;
    private final boolean keepRunningOnError;
    private long initialDelay;
    private LocalTime startAt;
    private Timer timer;

    /**
     * @param daemon             whether the timer thread is a daemon thread
     * @param period             milliseconds between runs (unused for {@link ScheduleMode#NONE})
     * @param keepRunningOnError {@code false} cancels the task when a run throws
     */
    protected BaseTimerTask(ModuleEnvironment context, boolean daemon, long period, String name,
            ScheduleMode scheduleMode, boolean keepRunningOnError) {
        this(context, daemon, period, name, null, scheduleMode, keepRunningOnError);
    }

    /**
     * @param id tells apart tasks of the same name (e.g. one per request)
     */
    protected BaseTimerTask(ModuleEnvironment context, boolean daemon, long period, String name, String id,
            ScheduleMode scheduleMode, boolean keepRunningOnError) {
        this.logger = context.getLogger();
        this.moduleInstanceId = context.getModuleInstanceId();
        this.daemon = daemon;
        this.period = period;
        this.name = id == null ? name : name + "-" + id;
        this.scheduleMode = scheduleMode;
        this.keepRunningOnError = keepRunningOnError;
    }

    protected abstract void runCommand();

    public void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
        this.startAt = null;
    }

    /**
     * The first run comes at the next occurrence of this time of day.
     */
    public void setStartAt(LocalTime startAt) {
        this.startAt = startAt;
    }

    public String getName() {
        return name;
    }

    /**
     * Schedules the task; a started task of the same name in this module instance is cancelled.
     */
    public synchronized void start() {
        BaseTimerTask previous = STARTED.computeIfAbsent(moduleInstanceId, k -> new ConcurrentHashMap<>())
                .put(name, this);
        if (previous != null && previous != this) {
            previous.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(name, daemon);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnce();
                if (scheduleMode == ScheduleMode.NONE) {
                    // A single run: end the timer's thread.
                    BaseTimerTask.this.cancel();
                }
            }
        };
        long delay = startAt != null ? delayUntil(startAt) : Math.max(0, initialDelay);
        switch (scheduleMode) {
            case FIXED_RATE -> timer.scheduleAtFixedRate(task, delay, period);
            case FIXED_DELAY -> timer.schedule(task, delay, period);
            case NONE -> timer.schedule(task, delay);
        }
        logger.debug("Timer task " + name + " scheduled, first run in " + delay + " ms");
    }

    /**
     * Runs the command once now, in the caller's thread, then schedules the task as {@link #start()} does. A
     * failed run that cancels the task schedules nothing.
     */
    public void execute() {
        if (runOnce() || keepRunningOnError) {
            start();
        }
    }

    /**
     * Stops further runs; a running one finishes.
     */
    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
        }
        Map<String, BaseTimerTask> tasks = STARTED.get(moduleInstanceId);
        if (tasks != null) {
            tasks.remove(name, this);
        }
    }

    /**
     * Cancels every task started for this module instance.
     */
    public static void cancelAll(String moduleInstanceId) {
        Map<String, BaseTimerTask> tasks = STARTED.remove(moduleInstanceId);
        if (tasks != null) {
            List.copyOf(tasks.values()).forEach(BaseTimerTask::cancel);
        }
    }

    private boolean runOnce() {
        try {
            runCommand();
            return true;
        } catch (Throwable e) {
            logger.errorWithStack("Timer task " + name + " failed", e);
            if (!keepRunningOnError) {
                cancel();
            }
            return false;
        }
    }

    private static long delayUntil(LocalTime time) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.toLocalDate().atTime(time);
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        return Duration.between(now, next).toMillis();
    }
}
