package usagemonitor.core;

import java.time.DateTimeException;
import java.time.Instant;

/**
 * Reading timestamps without letting one value throw.
 *
 * <p>Every instant in the app has one shape, millis since the epoch. So an ISO
 * string is a valid timestamp or none at all.
 */
public final class IsoTime {

    /** Four digits of year and nothing more. */
    public static final long MAX_MILLIS = 253_402_300_799_999L;

    private IsoTime() {
    }

    /**
     * The instant a stored timestamp means, or {@code -1} if it means none.
     * {@link java.time.DateTimeException} covers a string that is not a time at
     * all and {@link ArithmeticException} one whose time does not fit in millis.
     */
    public static long millis(String iso) {
        if (iso == null) {
            return -1;
        }
        try {
            // Instant.parse takes an ISO instant with its offset, such as one ending in Z. The
            // parsed millis then go through the same range check.
            return millis(Instant.parse(iso).toEpochMilli());
        } catch (DateTimeException | ArithmeticException ignored) {
            return -1;
        }
    }

    /** The instant as millis, or {@code -1} if it is not one this app reads back. */
    public static long millis(long epochMillis) {
        // A time before the epoch or past year 9999 gives -1, so -1 never stands for a real
        // instant.
        return epochMillis < 0 || epochMillis > MAX_MILLIS ? -1 : epochMillis;
    }
}
