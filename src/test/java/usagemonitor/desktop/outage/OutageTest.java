/*
 * Checks the outage banner against a local HTTP server that stands in for the status page. A
 * system property points StatusFetch at it, and the checker turns each result into a banner time
 * that Outage.banner formats. The property is JVM-wide, so it is cleared in finally together with
 * stopping the server.
 */
package usagemonitor.desktop.outage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.platform.HomeEnv;

class OutageTest {

  @TempDir
  Path home;

  @Test
  void theBannerFollowsTheStatusPage() throws Exception {
    var env = HomeEnv.of(home);
    // A fresh app core in an empty home reports no outage.
    assertFalse(AppCore.open(env, home.resolve("data")).outageCheck());

    var indicator = new AtomicReference<>("major");
    var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/v2/summary.json", x -> {
      var body = ("{\"status\":{\"indicator\":\"" + indicator.get() + "\"}}").getBytes(StandardCharsets.UTF_8);
      // An empty indicator makes the server fail with 503, so the fetch fails.
      x.sendResponseHeaders(indicator.get().isEmpty() ? 503 : 200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    System.setProperty("stintmon.statusPage",
        "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/summary.json");
    try {
      var checker = new Outage.Checker();
      long at = Instant.parse("2026-05-04T14:05:00Z").toEpochMilli();
      assertTrue(checker.due(at));
      checker.result(StatusFetch.check(), at);
      // The banner shows the time of the check, 14:05, not the time it is drawn, one minute later,
      // and is formatted in UTC because that zone is passed in.
      assertEquals("Claude's status page reports a problem (checked 14:05)",
          Outage.banner(checker.bannerCheckedAt(), at + 60_000, ZoneOffset.UTC, true));
      // Checks are due again 600,000 ms, or ten minutes, after the last one, and not a millisecond
      // sooner.
      assertFalse(checker.due(at + 599_999));
      assertTrue(checker.due(at + 600_000));

      indicator.set("");
      checker.result(StatusFetch.check(), at + 600_000);
      // A failed fetch keeps the earlier banner and its check time.
      assertEquals(at, checker.bannerCheckedAt());
      indicator.set("none");
      checker.result(StatusFetch.check(), at + 1_200_000);
      // An indicator of none clears the banner.
      assertNull(checker.bannerCheckedAt());
    } finally {
      server.stop(0);
      System.clearProperty("stintmon.statusPage");
    }
  }
}
