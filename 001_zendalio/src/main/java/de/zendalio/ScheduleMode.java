package de.zendalio;

/**
 * How a {@link BaseTimerTask} repeats: at a fixed rate (runs keep to the start time's grid), with a fixed delay
 * between the end of one run and the start of the next, or not at all (a single run).
 */
public enum ScheduleMode {
    FIXED_RATE,
    FIXED_DELAY,
    NONE
}
