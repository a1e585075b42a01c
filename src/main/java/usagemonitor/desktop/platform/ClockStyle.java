package usagemonitor.desktop.platform;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Locale;

/** Whether times show as 24-hour, as the locale's short time pattern writes them. */
public final class ClockStyle {
    /** The app's clock style. */
    public static final ClockStyle APP = new ClockStyle();

    /** The setting is read again at most this often. */
    private static final long EVERY_MS = 60_000;

    private volatile boolean h24 = read();
    private long readAt;

    private ClockStyle() {
    }

    public boolean h24() {
        return h24;
    }

    /** Reads the setting again when the last read is a minute old, so a change needs no restart. */
    public void check(long nowMillis) {
        synchronized (this) {
            if (Math.abs(nowMillis - readAt) < EVERY_MS) {
                return;
            }
            readAt = nowMillis;
        }
        h24 = read();
    }

    private static boolean read() {
        String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(null, FormatStyle.SHORT,
                IsoChronology.INSTANCE, Locale.getDefault(Locale.Category.FORMAT));
        // Quoted text is not a field ("HH 'h' mm").
        String fields = pattern.replaceAll("'[^']*'", "");
        return fields.indexOf('H') >= 0 || fields.indexOf('k') >= 0;
    }
}
