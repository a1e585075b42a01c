package usagemonitor.android.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static usagemonitor.android.logic.PhoneJobsTest.NOW;
import static usagemonitor.android.logic.PhoneJobsTest.payload;
import static usagemonitor.android.logic.PhoneView.Conn.CONNECTED;
import static usagemonitor.android.logic.PhoneView.Conn.CONNECTING;
import static usagemonitor.android.logic.PhoneView.Conn.OFFLINE;
import static usagemonitor.android.logic.PhoneView.Conn.RELAY;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules the phone's jobs rest on. */
class PhoneRulesTest {

    @Test
    void statusShowsBetterAtOnceHoldsTheWayBackToDirectLongerAndForgetsABriefDrop() {
        StableStatus s = new StableStatus(5_000, 15_000);
        assertEquals(CONNECTING, s.offer(CONNECTING, 0));
        assertEquals(RELAY, s.offer(RELAY, 100));
        assertNull(s.offer(CONNECTED, 1_000));
        assertEquals(16_000, s.dueAt());
        assertNull(s.offer(OFFLINE, 2_000));
        assertNull(s.offer(RELAY, 3_000));
        assertEquals(Long.MAX_VALUE, s.dueAt());
        assertNull(s.due(60_000));
        assertEquals(RELAY, s.shown());
    }

    @Test
    void glanceWordsFollowTheLinkAndTheNumbersAge() {
        assertEquals("Offline", NoticeWords.title(PhoneView.of(OFFLINE, payload(), NOW, NOW)));
        assertEquals("Old numbers: updated about 10m ago",
                NoticeWords.title(PhoneView.of(CONNECTED, payload(), NOW - 600_000, NOW)));
        assertEquals("", Glance.sessions(new int[3]));
        assertEquals("2 need you, 3 idle", Glance.sessions(new int[] {2, 0, 3}));
        assertEquals("", PhoneFormat.pct(null) + PhoneFormat.resets(null, NOW));
        assertEquals("reset about 5m ago", PhoneFormat.resets(NOW - 300_000, NOW));
    }

    @Test
    void savedPrefsReadLenientlyWithDefaultsForJunk() {
        assertEquals(PhoneOptions.DEFAULT, PhoneOptions.fromJson("junk"));
        assertEquals(new PhoneOptions(true, false, true, false), PhoneOptions.fromJson(Map.of("keepScreenOn", true, "awayOnly", 1L)));
        assertEquals(WidgetPrefs.DEFAULT, WidgetPrefs.fromJson(List.of()));
        assertEquals(new WidgetPrefs(List.of("a"), WidgetPrefs.MIN_OPACITY, true),
                WidgetPrefs.fromJson(Map.of("hidden", List.of("a", 3L, "a"), "opacity", 5L, "showSessions", "no")));
    }

    @Test
    void onlyPrivateAddressLiteralsAreLocalHops() {
        assertEquals("192.168.1.5:47600", Discovery.address("192.168.1.5", 47600));
        assertEquals("100.64.0.1:1", Discovery.address("100.64.0.1", 1));
        for (String host : List.of("8.8.8.8", "172.32.0.1", "desk.local", "10.0.0.256", "::1"))
            assertNull(Discovery.address(host, 80), host);
        assertNull(Discovery.address("10.0.0.1", 0));
    }
}
