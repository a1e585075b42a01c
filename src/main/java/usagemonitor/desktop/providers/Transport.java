package usagemonitor.desktop.providers;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/** Sends a GET request with the given headers. */
interface Transport {

  Reply get(URI uri, Map<String, String> headers) throws IOException;

  /**
   * Callers branch on status codes. An IOException counts as offline.
   */
  record Reply(int status, String body) {}
}
