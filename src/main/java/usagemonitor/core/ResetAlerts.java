package usagemonitor.core;

/**
 * Settings for the reminders around a limit's reset.
 */
public final class ResetAlerts {

    /**
     * The reminders are on. As a compile-time constant, this cannot change while running.
     */
    public static final boolean ON = true;

    /** How far ahead of the reset the warning comes: 15 minutes. */
    public static final long SOON_MS = 15 * 60_000L;

    /** How long after the reset it still counts as just missed: one hour. */
    public static final long LATE_MS = 60 * 60_000L;

    private ResetAlerts() {
    }
}
