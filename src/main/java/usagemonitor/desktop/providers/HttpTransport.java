package usagemonitor.desktop.providers;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Sends the provider requests over the network. With {@code -Dstintmon.providerApi=http://127.0.0.1:PORT}
 * they go to that address instead, path and query kept.
 */
final class HttpTransport implements Transport {

  /** Largest reply read; a cost page is far smaller. */
  static final int MAX_BYTES = 4 << 20;

  private final HttpClient client = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NEVER)
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  @Override
  public Reply get(URI uri, Map<String, String> headers) throws IOException {
    var request = HttpRequest.newBuilder(aimed(uri)).timeout(Duration.ofSeconds(30)).GET();
    headers.forEach(request::header);
    try {
      var response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
      try (var in = response.body()) {
        var body = in.readNBytes(MAX_BYTES + 1);
        if (body.length > MAX_BYTES) throw new IOException("reply too large");
        return new Reply(response.statusCode(), new String(body, StandardCharsets.UTF_8));
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("interrupted", e);
    } catch (IllegalArgumentException e) {
      // A setting that isn't an address.
      throw new IOException(e);
    }
  }

  /** The address the request really goes to; Hosts has already checked {@code uri}. */
  private static URI aimed(URI uri) {
    var local = System.getProperty("stintmon.providerApi");
    if (local == null || local.isBlank()) return uri;
    var query = uri.getRawQuery();
    return URI.create(local).resolve(uri.getRawPath() + (query == null ? "" : "?" + query));
  }
}
