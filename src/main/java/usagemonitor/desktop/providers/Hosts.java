package usagemonitor.desktop.providers;

import java.net.URI;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/** Where a key may go: a provider's own API host, over https, and nowhere else. */
final class Hosts {

  private static final Set<String> ALLOWED =
      Arrays.stream(Provider.values()).map(p -> p.base.getHost()).collect(Collectors.toUnmodifiableSet());

  private Hosts() {}

  /** Refuses anything but https to one of the providers' hosts on the default port. */
  static void check(URI uri) {
    if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getPort() != -1
        || !ALLOWED.contains(uri.getHost())) {
      throw new IllegalArgumentException("not a provider's API address");
    }
  }

  /** Also refuses another provider's host. */
  static void check(Provider provider, URI uri) {
    check(uri);
    if (!provider.base.getHost().equals(uri.getHost())) {
      throw new IllegalArgumentException("a key goes only to its own provider");
    }
  }
}
