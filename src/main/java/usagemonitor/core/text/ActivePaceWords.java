package usagemonitor.core.text;

/**
 * The active-time pace line: an estimate counting only the time between replies that came close
 * together.
 */
public final class ActivePaceWords {

    /** Whether the active pace line is on. */
    public static final boolean ON = true;

    /** Marks a limit that is unlikely to be reached before it resets. */
    public static final long WONT_RUN_OUT = -1;

    /** The method's caveat: why the line is an estimate. */
    public static final String HOW = "Counts only the time between replies that came within"
            + " 5 minutes of each other; breaks are left out. Use on the web or other devices"
            + " can change it. This is an estimate.";

    private ActivePaceWords() {}

    /**
     * The pace line for the weekly or five-hour window, or "" when there is nothing to compare.
     */
    public static String line(boolean weekly, Long timeToLimitMs) {
        // Null means no estimate, and the empty string lets the caller leave the line out.
        if (timeToLimitMs == null) return "";
        String window = weekly ? "weekly limit" : "5-hour limit";
        // WONT_RUN_OUT is checked first because AboutTime would read -1 as "less than a minute".
        return timeToLimitMs == WONT_RUN_OUT
                ? "Active pace: the " + window + " is unlikely to be reached before it resets,"
                        + " even without breaks. This is an estimate."
                : "Active pace: " + AboutTime.of(timeToLimitMs) + " of active use left before the"
                        + " " + window + ". This is an estimate.";
    }
}
