package usagemonitor.desktop.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import usagemonitor.core.text.ResetCalendar;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.platform.AtomicFiles;

/**
 * Keeps one small calendar file pointing at the next reset. Importing it once gives the reset a
 * place in the calendar.
 */
public final class CalendarFile {
  public static final String FILE = "next-reset.ics";

  private CalendarFile() {}

  /** Pick the limit the caller asked for and describe its next reset. */
  public static ResetCalendar.Event event(
      Map<String, String> aliases, AccountView account, boolean seven, long now) {
    // An unnamed account gets an empty label rather than null, because a null label makes event()
    // return null and the card would get no event.
    String label = aliases.getOrDefault(account.accountId, "");
    Estimate limit = seven ? account.sevenDay : account.fiveHour;
    return event(label, limit, seven, now);
  }

  /** Whether this card can carry a reset event: a known, concrete reset. */
  public static boolean offered(AccountView account, boolean seven, long now) {
    // The label is passed as empty so that only the limit decides. The answer matches event() for
    // any non-null label.
    return event("", seven ? account.sevenDay : account.fiveHour, seven, now) != null;
  }

  /** Describe one limit as an event, or null when it has nothing concrete to put on a calendar. */
  public static ResetCalendar.Event event(String label, Estimate limit, boolean seven, long now) {
    // A reset time of zero or below is treated as unknown, so only a real future or past instant
    // reaches the calendar.
    if (label == null || limit == null || limit.noLimit()
        || !limit.hasNumber() || limit.resetsAtMillis <= 0) {
      return null;
    }
    return ResetCalendar.of(label, seven, limit.resetsAtMillis, false, now);
  }

  /** Write an event to the data folder through one atomic replacement. */
  public static Path write(Path dataDir, ResetCalendar.Event event, long writtenAt)
      throws IOException {
    Path file = dataDir.resolve(FILE);
    AtomicFiles.write(file, ResetCalendar.ics(event, writtenAt).getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
