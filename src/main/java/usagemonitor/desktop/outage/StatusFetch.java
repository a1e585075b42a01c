package usagemonitor.desktop.outage;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import usagemonitor.core.json.Json;

/**
 * Reads the indicator from Claude's status page summary. {@code -Dstintmon.statusPage=URL} reads the
 * summary from that address instead.
 */
public final class StatusFetch {

  /** The page a person reads. */
  public static final URI PAGE = URI.create("https://status.claude.com/");

  static final URI SUMMARY = URI.create("https://status.claude.com/api/v2/summary.json");

  /** Largest summary read. */
  static final int MAX_BYTES = 1 << 20;

  private static final HttpClient CLIENT = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NEVER)
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  private StatusFetch() {}

  /** Blocking: call it off the UI thread. */
  public static Outage.Reading check() {
    try {
      var setting = System.getProperty("stintmon.statusPage");
      var uri = setting == null || setting.isBlank() ? SUMMARY : URI.create(setting);
      var request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).GET().build();
      var response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
      byte[] body;
      try (var in = response.body()) {
        body = in.readNBytes(MAX_BYTES + 1);
      }
      if (response.statusCode() != 200 || body.length > MAX_BYTES) return Outage.Reading.FAILED;
      var status = Json.obj(Json.parseObject(new String(body, StandardCharsets.UTF_8)), "status");
      var indicator = Json.str(status, "indicator");
      if ("none".equals(indicator)) return Outage.Reading.OK;
      return "minor".equals(indicator) || "major".equals(indicator) || "critical".equals(indicator)
          ? Outage.Reading.PROBLEM : Outage.Reading.FAILED;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return Outage.Reading.FAILED;
    } catch (IOException | RuntimeException e) {
      // Offline, a bad setting or a reply of the wrong shape.
      return Outage.Reading.FAILED;
    }
  }
}
