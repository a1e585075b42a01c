package usagemonitor.desktop.platform;

import java.io.IOException;
import java.nio.file.Path;

import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.RelayProtocol;

/**
 * {@code set-relay} while the app runs: it writes the relay (HOST:PORT, or "off") to
 * set-relay.request in the data folder, and the running app takes it and switches. Taking it is
 * the answer.
 */
public final class RelayRequest {
    private static final String FILE = "set-relay.request";

    private RelayRequest() {
    }

    /** "off", or a plain HOST:PORT address the app takes as its relay. */
    public static boolean valid(String value) {
        return "off".equals(value)
                || value != null && PairingLink.isAddress(value) && !RelayProtocol.isRelay(value);
    }

    public static void ask(Path dataDir, String value) throws IOException {
        AtomicFiles.writeString(dataDir.resolve(FILE), value);
    }

    /**
     * True once the running app took the request. After {@code waitMs} the request is taken back
     * and it is false, unless the app took it just then.
     */
    public static boolean answered(Path dataDir, long waitMs) {
        return ShowRequest.taken(dataDir.resolve(FILE), waitMs);
    }

    /** Takes the request: its value, or null when there is none or it is not a valid one. */
    public static String take(Path dataDir) {
        Path file = dataDir.resolve(FILE);
        String value;
        try {
            value = AtomicFiles.readNow(file).strip();
        } catch (IOException noneOrBusy) {
            // A busy one is read on the next look.
            return null;
        }
        ShowRequest.delete(file);
        return valid(value) ? value : null;
    }
}
