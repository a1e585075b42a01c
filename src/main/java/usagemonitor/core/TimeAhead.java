package usagemonitor.core;

/**
 * Whether one time is set some way ahead of another — one rule, one slack.
 */
public final class TimeAhead {

    /** How far ahead a time may be before it counts as ahead: ten minutes. */
    public static final long SLACK_MS = 10 * 60_000L;

    private TimeAhead() {
    }

    /** Is {@code then} more than {@link #SLACK_MS} later than {@code now}? */
    public static boolean is(long then, long now) {
        // The test is strict, so a time exactly SLACK_MS ahead does not count as ahead.
        return then > now + SLACK_MS;
    }
}
