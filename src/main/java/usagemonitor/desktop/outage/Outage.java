package usagemonitor.desktop.outage;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** What Claude's status page last said, and when to ask it again. */
public final class Outage {

  /** Time between two checks of the status page. */
  static final long EVERY = 10 * 60_000L;

  private Outage() {}

  /** What one look at the status page found. */
  public enum Reading {
    /** Nothing reported. */
    OK,
    /** An incident or degraded service is reported. */
    PROBLEM,
    /** The page couldn't be read. */
    FAILED,
  }

  /** The banner line for a problem seen at {@code checkedAt}; the day is added when it isn't today. */
  public static String banner(long checkedAt, long now, ZoneId zone, boolean h24) {
    var at = Instant.ofEpochMilli(checkedAt).atZone(zone);
    var time = at.format(DateTimeFormatter.ofPattern(h24 ? "HH:mm" : "h:mm a", Locale.ENGLISH));
    if (!at.toLocalDate().equals(Instant.ofEpochMilli(now).atZone(zone).toLocalDate())) {
      time = at.format(DateTimeFormatter.ofPattern("MMM d, ", Locale.ENGLISH)) + time;
    }
    return "Claude's status page reports a problem (checked " + time + ")";
  }

  /** Paces the checks and keeps the banner. Not thread-safe: callers hold its monitor. */
  public static final class Checker {

    private Long checked;
    private Long bannerAt;

    /** True with no check yet, ten minutes after the last, or when the clock went back. */
    public boolean due(long now) {
      return checked == null || now - checked >= EVERY || now < checked;
    }

    /** A problem shows the banner with this check's time, all clear drops it, a failed read keeps it. */
    public void result(Reading reading, long now) {
      checked = now;
      switch (reading) {
        case OK -> bannerAt = null;
        case PROBLEM -> bannerAt = now;
        case FAILED -> {}
      }
    }

    /** When the problem on show was seen, or null for no banner. */
    public Long bannerCheckedAt() {
      return bannerAt;
    }

    /** Forgets everything, so turning the check on again checks at once. */
    public void off() {
      checked = null;
      bannerAt = null;
    }
  }
}
