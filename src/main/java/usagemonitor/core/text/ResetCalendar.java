package usagemonitor.core.text;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A limit's next reset as a calendar event, and the .ics text that carries it. The event's id
 * stays the same for the same reset, so importing it again updates the event rather than adding
 * a second one.
 */
public final class ResetCalendar {

    /** How long the event lasts in the calendar. */
    static final long LENGTH_MS = 15 * 60_000L;

    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /** One reset: what it is called and when it happens; {@code alarm} adds a reminder at that time. */
    public record Event(String uid, String title, long at, boolean alarm) {}

    private ResetCalendar() {}

    /** The reset of one account's limit, or null when there is no reset ahead to put in a calendar. */
    public static Event of(String label, boolean weekly, Long resetsAt, boolean alarm, long now) {
        if (label == null || resetsAt == null || resetsAt <= now) return null;
        String limit = weekly ? "weekly" : "5-hour";
        String title = (label.isBlank() ? "Claude" : label.strip()) + ": " + limit + " limit resets";
        String uid = "stintmon-" + (weekly ? "weekly" : "5h") + "-" + resetsAt + "-" + Integer.toHexString(title.hashCode());
        return new Event(uid, title, resetsAt, alarm);
    }

    /** The event as an iCalendar file, stamped with the time it was written. */
    public static String ics(Event event, long writtenAt) {
        StringBuilder out = new StringBuilder();
        line(out, "BEGIN:VCALENDAR");
        line(out, "VERSION:2.0");
        line(out, "PRODID:-//Stintmon//Next reset//EN");
        line(out, "BEGIN:VEVENT");
        line(out, "UID:" + event.uid());
        line(out, "DTSTAMP:" + UTC.format(Instant.ofEpochMilli(writtenAt)));
        line(out, "DTSTART:" + UTC.format(Instant.ofEpochMilli(event.at())));
        line(out, "DTEND:" + UTC.format(Instant.ofEpochMilli(event.at() + LENGTH_MS)));
        line(out, "SUMMARY:" + text(event.title()));
        line(out, "TRANSP:TRANSPARENT");
        if (event.alarm()) {
            line(out, "BEGIN:VALARM");
            line(out, "ACTION:DISPLAY");
            line(out, "TRIGGER:PT0M");
            line(out, "DESCRIPTION:" + text(event.title()));
            line(out, "END:VALARM");
        }
        line(out, "END:VEVENT");
        line(out, "END:VCALENDAR");
        return out.toString();
    }

    /** Text with the characters iCalendar reserves escaped. */
    private static String text(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    /** One content line ending in CRLF, folded so no line is longer than 75 bytes. */
    private static void line(StringBuilder out, String content) {
        int bytes = 0;
        for (int at = 0; at < content.length(); ) {
            int c = content.codePointAt(at);
            int size = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + size > 75) {
                out.append("\r\n ");
                bytes = 1;
            }
            out.appendCodePoint(c);
            bytes += size;
            at += Character.charCount(c);
        }
        out.append("\r\n");
    }
}
