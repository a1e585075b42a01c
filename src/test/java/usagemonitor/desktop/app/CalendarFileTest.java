package usagemonitor.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.WindowKind;

class CalendarFileTest {

  /**
   * One hour after NOW is 23:13:20 UTC, which is the DTSTART the file must carry.
   */
  private static final long NOW = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC

  @TempDir
  Path data;

  @Test
  void writesTheNextResetAsAnIcsFile() throws Exception {
    // The weekly window resets one hour after NOW, so there is one upcoming event to write.
    Estimate week = new Estimate(WindowKind.SEVEN_DAY, Estimate.State.REAL, 40.0, 40.0, NOW, NOW + 3_600_000L);
    Path file = CalendarFile.write(data, CalendarFile.event("Work", week, true, NOW), NOW);

    assertEquals(data.resolve(CalendarFile.FILE), file);
    String ics = Files.readString(file);
    // iCalendar lines end in CRLF, which includes the final line.
    assertTrue(ics.startsWith("BEGIN:VCALENDAR\r\n"), ics);
    assertTrue(ics.contains("\r\nDTSTART:20231114T231320Z\r\n"), ics);
    assertTrue(ics.contains("\r\nSUMMARY:Work: weekly limit resets\r\n"), ics);
    assertTrue(ics.endsWith("END:VEVENT\r\nEND:VCALENDAR\r\n"), ics);
  }

  @Test
  void nothingToScheduleOnceItHasReset() {
    // The reset time is one millisecond before NOW, so the window has already reset.
    Estimate past = new Estimate(WindowKind.FIVE_HOUR, Estimate.State.REAL, 40.0, 40.0, NOW, NOW - 1);
    assertNull(CalendarFile.event("Work", past, false, NOW));
  }
}
