package usagemonitor.desktop.providers;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a provider request with its key headers and sends it. */
final class Requests {

  static final String ANTHROPIC_VERSION = "2026-10-21";
  static final String ANTHROPIC_COST_BETA = "analytics-usage-cost-2026-08-24";

  private Requests() {}

  static Transport.Reply get(Transport transport, Provider provider, ApiKey key, String path) throws IOException {
    // An absolute or "//host" path would replace the base host, which is why the checks follow.
    var uri = provider.base.resolve(path);
    Hosts.check(uri);
    // Belt and braces: anything escaping the base must not carry the key off-provider.
    if (!uri.getHost().equals(provider.base.getHost())) {
      throw new IllegalArgumentException("a key goes only to its own provider");
    }
    Hosts.check(provider, uri);

    var headers = new LinkedHashMap<String, String>();
    // A Provider missing from this switch is sent with no key header.
    switch (provider) {
      case ANTHROPIC -> {
        headers.put("x-api-key", key.reveal());
        headers.put("anthropic-version", ANTHROPIC_VERSION);
        // The cost beta header goes only with the analytics endpoints.
        if (uri.getPath().contains("/analytics/")) headers.put("anthropic-beta", ANTHROPIC_COST_BETA);
      }
      case GEMINI -> headers.put("x-goog-api-key", key.reveal());
      case OPENAI, XAI -> headers.put("Authorization", "Bearer " + key.reveal());
    }
    return transport.get(uri, headers);
  }
}
