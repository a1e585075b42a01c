package usagemonitor.desktop.platform;

import java.util.TimeZone;

/**
 * Notices that the system's time zone changed while the app runs. Java keeps the zone it found
 * at start, so it is looked up again, at most once a minute.
 */
public final class ZoneWatch {
    private static final long EVERY_MS = 60_000;

    private long lookedAt;

    /** Looks the zone up again when the last look is a minute old; TimeZone and ZoneId then follow it. */
    public synchronized void check(long nowMillis) {
        if (Math.abs(nowMillis - lookedAt) < EVERY_MS) {
            return;
        }
        lookedAt = nowMillis;
        // Without the property and the cached default, Java reads the system's zone again.
        System.setProperty("user.timezone", "");
        TimeZone.setDefault(null);
        TimeZone.getDefault();
    }
}
