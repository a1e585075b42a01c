package usagemonitor.desktop.providers;

/** An API key in memory. It never prints itself. */
final class ApiKey {

  private final char[] secret;

  private ApiKey(char[] secret) {
    this.secret = secret;
  }

  /** Copies the characters, so the caller may wipe its own. */
  static ApiKey of(char[] secret) {
    return new ApiKey(secret.clone());
  }

  String reveal() {
    return new String(secret);
  }

  @Override
  public String toString() {
    return "ApiKey[hidden]";
  }
}
