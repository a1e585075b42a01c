package usagemonitor.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class ResetWordsTest {

    private static final long NOW = 1_700_000_000_000L;

    @Test
    void alreadyReset() {
        assertEquals("0m", ResetWords.countdown(NOW - 5_000, NOW, false));
        assertEquals("0:00:00", ResetWords.countdown(NOW - 5_000, NOW, true));
        assertEquals("Weekly limit has reset", ResetWords.limitResets(NOW - 5_000, true, NOW, ZoneOffset.UTC, true));
        assertEquals("Resets in 0m", ResetWords.withClock("Resets in 0m", NOW - 5_000, NOW, ZoneOffset.UTC, true));
    }

    @Test
    void underAMinute() {
        assertEquals("under a minute", ResetWords.countdown(NOW + 30_500, NOW, false));
        assertEquals("0:00:31", ResetWords.countdown(NOW + 30_500, NOW, true));
        assertEquals("Resets in under a minute \u00b7 22:13",
                ResetWords.withClock("Resets in under a minute", NOW + 30_500, NOW, ZoneOffset.UTC, true));
    }

    @Test
    void daysAheadCarryTheWeekday() {
        long at = NOW + 2 * 86_400_000L + 3 * 3_600_000L;
        assertEquals("2d 3h", ResetWords.countdown(at, NOW, false));
        assertEquals("2d 3:00:00", ResetWords.countdown(at, NOW, true));
        assertEquals("Weekly limit resets in 2d 3h \u00b7 Fri 1:13 AM",
                ResetWords.limitResets(at, true, NOW, ZoneOffset.UTC, false));
    }
}
