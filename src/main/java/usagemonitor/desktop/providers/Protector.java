package usagemonitor.desktop.providers;

/** Seals a provider API key for storage and opens it again. */
public interface Protector {

  /** The Windows DPAPI protector for the given entropy or scope string. */
  static Protector sealedFor(String location) {
    return new Dpapi(location);
  }

  /**
   * Returns a blob that only open turns back into the same bytes; ProviderKeys stores it
   * Base64-encoded.
   */
  byte[] seal(byte[] plaintext);

  /** Reverses {@link #seal}. */
  byte[] open(byte[] sealed);
}
