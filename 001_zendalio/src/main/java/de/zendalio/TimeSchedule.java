package de.zendalio;

import java.time.LocalTime;

/**
 * The {@code TimeSchedule} class represents a schedule that defines
 * active and inactive periods of the day. Each time schedule consists
 * of a resolution (length of each period in minutes) as well as a
 * boolean array showing whether a specific time period is active or not.
 */
@ApiModel
public class TimeSchedule {
    /**
     * The {@code resolution} property defines the length of each
     * interval in minutes.
     */
    public int resolution = 15;

    /**
     * The {@code intervals} property is an array of boolean values where
     * each element represents whether the corresponding time interval is
     * active or inactive. The day is divided into intervals based on the
     * value of the {@code resolution} property. For example, if
     * {@code resolution} is set to 15, the day is divided into 96
     * intervals of 15 minutes each.
     */
    public boolean[] intervals = new boolean[0];

    /**
     * Checks whether the current time is marked as active in the schedule.
     *
     * @return {@code true} if the current time is active, otherwise {@code false}.
     */
    public boolean isActiveNow() {
        // LocalTime.now() uses the system default time zone.
        return isActiveAt(LocalTime.now());
    }

    /**
     * Determines whether the specified time is marked as active in the schedule.
     *
     * @param time The time to check for activity.
     * @return {@code true} if the specified time is active, otherwise {@code false}.
     */
    public boolean isActiveAt(final LocalTime time) {
        // Seconds are dropped, so 08:30:59 becomes minute 510.
        return isActiveAtMinute(time.toSecondOfDay() / 60);
    }

    /**
     * Checks whether a given minute within a day is marked as active.
     *
     * @param minute The minute of the day (0-1439) to check.
     * @return {@code true} if the specified minute is active or lies beyond the
     *         configured intervals, otherwise {@code false}.
     */
    public boolean isActiveAtMinute(final int minute) {
        // The intervals array presently represents a 24 hour period.
        // Therefore, a resolution of 60 results in 24 entries (0-23).
        // A resolution of 15 results in 96 entries (0-95), and so on.
        final int index = minute / resolution;
        // Minute 510 at resolution 15 gives index 34. Minutes past the array end count as active,
        // so an empty array is always active. resolution must be positive, or the division throws.
        if (intervals.length > index) {
            return intervals[index];
        }
        return true;
    }
}
