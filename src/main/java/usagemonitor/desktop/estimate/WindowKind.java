package usagemonitor.desktop.estimate;

import usagemonitor.desktop.statusline.Snapshot;

/**
 * The two usage windows: the 5-hour and the weekly limit.
 */
public enum WindowKind {
    /**
     * These lengths are 18,000,000 ms for five hours and 604,800,000 ms for seven days.
     */
    FIVE_HOUR("5h", "h5", "5-hour limit", 5 * 60 * 60 * 1000L),
    SEVEN_DAY("7d", "d7", "weekly limit", 7 * 24 * 60 * 60 * 1000L);

    /** Display label ("5h" / "7d"). */
    public final String label;
    /** Compact slug ("h5" / "d7"). */
    public final String key;
    /** Spoken form ("5-hour limit" / "weekly limit"). */
    public final String longName;
    /** Window length in milliseconds. */
    public final long lengthMillis;

    WindowKind(String label, String key, String longName, long lengthMillis) {
        this.label = label;
        this.key = key;
        this.longName = longName;
        this.lengthMillis = lengthMillis;
    }

    /** This window's reading off a snapshot; null for a null snapshot. */
    public Snapshot.Window of(Snapshot s) {
        if (s == null) return null;
        // Any constant other than FIVE_HOUR reads sevenDay.
        return this == FIVE_HOUR ? s.fiveHour : s.sevenDay;
    }
}
