package usagemonitor.desktop.providers;

/** Build-time switches for the provider features. */
public final class ProviderFeature {

  public static final boolean ON = true;

  public static final boolean PHONE_VIEW = false;

  /**
   * Holds constants only; the private constructor keeps it from being instantiated.
   */
  private ProviderFeature() {}
}
