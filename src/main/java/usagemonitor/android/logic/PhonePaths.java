package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.RelayProtocol;

/**
 * The link paths the paired computer could be reached by, grouped by how the
 * phone gets there.
 */
public final class PhonePaths {
    private PhonePaths() {
    }

    /** The ways the phone can reach a computer, in the order they're listed. */
    public enum Kind {
        /** Through the cable, or an app bridging it onto 127.0.0.1. */
        LOOPBACK("USB cable or tunnel app", "Through 127.0.0.1 on this phone"),
        /** A computer on this phone's own network. */
        WIFI("Same Wi-Fi", "A computer address on this network"),
        /** Paired over Bluetooth. */
        BLUETOOTH("Bluetooth", "Paired radio \u00b7 encrypted on top"),
        /** A port the user forwarded themselves, or their relay. */
        REMOTE("Your own tunnel or relay", "Self-hosted \u00b7 no Stintmon servers");

        public final String title;
        public final String detail;

        Kind(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }
    }

    /** How a path stands for this phone. */
    public enum State {
        /** The link this phone is on right now. */
        IN_USE("In use"),
        /** The one this phone last reached, but not now. */
        LAST_USED("Last used"),
        /** On the list, but not the one last used. */
        KNOWN("Known"),
        /** Nothing on the list for this way. */
        NOT_SET("Not set");

        public final String label;

        State(String label) {
            this.label = label;
        }
    }

    /** One way to the computer, as the phone shows it. */
    public record Path(Kind kind, State state, int addresses) {
        /** What a screen reader says for this row. */
        public String spoken() {
            // For example "Same Wi-Fi: known, 3 addresses". The count is said only when there is
            // more than one.
            return kind.title + ": " + state.label.toLowerCase(Locale.ROOT)
                    + (addresses > 1 ? ", " + addresses + " addresses" : "");
        }
    }

    /** The path a link address goes by. */
    public static Kind kind(String address) {
        if (PairingLink.isBluetooth(address)) return Kind.BLUETOOTH;
        // A raw relay address always goes through the user's own relay.
        if (RelayProtocol.isRelay(address)) return Kind.REMOTE;
        // An address that can't be read as host and port counts as remote.
        String host;
        int port;
        // Parsing is tried after the Bluetooth and relay checks, so those addresses never need a
        // host and port.
        try {
            host = PairingLink.host(address);
            port = PairingLink.port(address);
        } catch (RuntimeException skipped) {
            return Kind.REMOTE;
        }
        if (host.equals("127.0.0.1") || host.equals("localhost") || host.equals("::1")) return Kind.LOOPBACK;
        // A host that Discovery finds on this network reads as Wi-Fi. Any other readable host
        // counts as remote.
        return Discovery.address(host, port) != null ? Kind.WIFI : Kind.REMOTE;
    }

    /** The paths for a list of link addresses, one per kind, in the kinds' order. */
    public static List<Path> of(List<String> links, String inUse, boolean linked) {
        // A null inUse matches no kind, so no row can be IN_USE or LAST_USED.
        Kind current = inUse == null ? null : kind(inUse);
        List<Path> paths = new ArrayList<>();
        for (Kind kind : Kind.values()) {
            int addresses = 0;
            // Every link is classified once per kind, so kind() runs four times for each link.
            for (String link : links) if (kind(link) == kind) addresses++;
            // The kind in use outranks the count. Its row is In use or Last used even when no
            // listed address has that kind.
            State state = kind == current ? (linked ? State.IN_USE : State.LAST_USED)
                    : addresses > 0 ? State.KNOWN : State.NOT_SET;
            paths.add(new Path(kind, state, addresses));
        }
        return paths;
    }
}
