// Stand-in for Claude's status page (status.claude.com): a local HTTP server that serves the
// Statuspage summary at /api/v2/summary.json, with the indicator (none, minor, major or critical)
// read from a file on each request. A missing or odd file answers 503, as a failed fetch.
//
// Run:  java stubs/StatusPage.java <port> <indicator-file>
// then start Stintmon with -Dstintmon.statusPage=http://127.0.0.1:<port>/api/v2/summary.json

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

public class StatusPage {

  static final Map<String, String> WORDS = Map.of(
      "none", "All Systems Operational",
      "minor", "Minor Service Outage",
      "major", "Partial System Outage",
      "critical", "Major System Outage");

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java stubs/StatusPage.java <port> <indicator-file>");
      System.exit(2);
    }
    var file = Path.of(args[1]);
    var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/api/v2/summary.json", exchange -> {
      try (exchange) {
        String indicator;
        try {
          indicator = Files.readString(file).strip();
        } catch (IOException e) {
          indicator = "";
        }
        var words = WORDS.get(indicator);
        var body = words == null ? "{\"error\":\"no indicator\"}"
            : "{\"page\":{\"id\":\"stand-in\",\"name\":\"Claude\",\"updated_at\":\"" + Instant.now() + "\"},"
                + "\"status\":{\"indicator\":\"" + indicator + "\",\"description\":\"" + words + "\"},"
                + "\"components\":[],\"incidents\":[],\"scheduled_maintenances\":[]}";
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(words == null ? 503 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
      }
    });
    server.start();
    System.out.println("Status page stand-in on http://127.0.0.1:" + server.getAddress().getPort()
        + "/api/v2/summary.json");
  }
}
