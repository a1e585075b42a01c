package usagemonitor.desktop.tip;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.function.Consumer;

/**
 * Optional tip link. It is off on this build.
 */
public final class TipLink {
    /** One switch, off by default. */
    public static final boolean ON = false;

    public static final String LABEL = "Support the developer";
    public static final String NOTE = "Optional tip. It doesn't unlock anything and isn't a tax-deductible donation.";

    private static final URI PAGE = URI.create("https://ko-fi.com/sampledeveloper");

    private TipLink() {}

    public static boolean open() {
        // With ON false, this returns false without touching the desktop.
        return open(ON, uri -> browse(uri));
    }

    static boolean open(boolean enabled, Consumer<URI> sink) {
        if (!enabled) return false;
        try {
            // Only IllegalStateException is caught. browse turns browser failures into it,
            // including a headless desktop, so open reports false instead of throwing.
            sink.accept(PAGE);
            return true;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /** Opens the page in the default browser; any failure becomes an IllegalStateException. */
    private static void browse(URI uri) {
        try {
            Desktop.getDesktop().browse(uri);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            throw new IllegalStateException("no browser", e);
        }
    }
}
