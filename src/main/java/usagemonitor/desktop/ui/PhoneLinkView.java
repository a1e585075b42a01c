package usagemonitor.desktop.ui;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.link.OurRelay;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.PcName;
import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.link.DeviceRegistry;
import usagemonitor.desktop.link.PhoneLink;
import usagemonitor.desktop.qr.QrCode;

/**
 * What the Phone tab shows: the link's state and the phones paired with it, as
 * data and plain-English lines.
 */
final class PhoneLinkView {

    /** The introduction to the phone link. */
    static final String INTRO =
            "Off by default. When on, this PC listens only on its private network "
            + "addresses (home or office Wi-Fi, or a VPN you run) and only for phones "
            + "you pair here with a one-time code. Phones get only numbers: the account "
            + "names you chose, percentages, reset times and lights. Every connection is "
            + "end-to-end encrypted. Nothing listens on the internet.";

    /** The firewall advice. */
    static final String FIREWALL =
            "If Windows asks about the firewall, allow Private networks only.";

    /** Shown with the pairing code. */
    static final String SCAN =
            "Scan this code with the Stintmon app on your phone, on the same network.";

    /** Help for a tunnel the user runs themselves. */
    static final String TUNNEL_HELP =
            "Optional, for reaching this PC from outside your home. If you run your "
            + "own tunnel or port forward (for example an SSH or Cloudflare TCP tunnel), "
            + "point it at 127.0.0.1 and the port shown in the status on this PC, and "
            + "enter the address phones should use, as host:port. Stintmon then also "
            + "listens on 127.0.0.1, which only programs on this PC can reach. Nothing "
            + "else is opened. This option uses your own tunnel. To use our relay "
            + "instead, choose 'Our relay' above. A VPN such as Tailscale needs no "
            + "tunnel: its addresses are already used.";

    /** Help for a relay the user runs themselves. */
    static final String RELAY_HELP =
            "Optional, for reaching this PC from outside your home without opening "
            + "anything on it. Run Stintmon's relay on a server you control "
            + "(java -jar stintmon-desktop.jar relay --hosts hosts.txt), put this "
            + "PC's relay ID below in that hosts file, and enter the relay's address "
            + "as host:port. Paired phones learn the relay by themselves the next time "
            + "they reach this PC directly (on the same Wi-Fi, say), with no new "
            + "pairing. This PC then leaves the latest numbers there, sealed for each "
            + "paired phone, with a short outgoing connection each time, and the phone "
            + "fetches them when it cannot reach this PC. The relay only passes "
            + "encrypted bytes along and keeps the latest copy for a short time: it "
            + "cannot read the numbers or pair phones, and phones cannot turn scripts "
            + "on or off through it. A relay replaces a tunnel.";

    /** Our relay: what it does and what it sees. */
    static final String OUR_RELAY =
            "Our relay: a server we run in the US. It passes your end-to-end-encrypted "
            + "updates to your phone, and we can't read the numbers. To deliver them, "
            + "it sees basic connection details such as your IP address and a pairing "
            + "ID, and it holds the encrypted update for up to 15 minutes. It keeps no "
            + "logs. It stays off until you turn it on.";

    /** Their own relay or tunnel: they run it, so we have no access to it. */
    static final String OWN_RELAY =
            "Your own relay or tunnel: you run it, and we have no access to it. Use "
            + "this if you'd rather not use our relay.";

    /** Lead-in for the our-relay choice. */
    static final String OUR_RELAY_LEAD = "Our relay:";

    /** Lead-in for the own-relay-or-tunnel choice. */
    static final String OWN_RELAY_LEAD = "Your own relay or tunnel:";

    /**
     * Shown by awayLine whenever away is off, whatever route is stored.
     */
    static final String AWAY_OFF = "Off. Choose how your phone reaches this PC, then turn it on.";

    /**
     * Label placed before the relay ID. The text states it is not a secret, so it may be shown
     * openly.
     */
    static final String RELAY_ID = "This PC's relay ID (not a secret):";

    /** What this PC is called on the phone. */
    static final String PC_NAME_HINT = "Shown on your phone. Don't use your real name.";

    /** Whether several PCs per phone are supported. */
    static final boolean MULTI_PC = true;

    /** The switch that lets paired phones control scripts through the relay. */
    static final String RELAY_SCRIPTS_HELP =
            "Off by default, and set only on this PC. When on, your paired phones "
            + "can see and turn on or off, through your relay, only the scripts you "
            + "let them control on the Scripts tab, as they can at home. The scripts "
            + "always run on this PC; the phone never runs them. Each request is "
            + "sealed end to end and signed by the phone, checked here like one at "
            + "home, and written to the script log as through the relay. The relay "
            + "cannot read or change it.";

    /** The confirmation sentence for the relay script switch. */
    static final String RELAY_SCRIPTS_CONFIRM =
            "Let your paired phones turn the scripts you allowed on and off through "
            + "your relay, from anywhere? Anyone holding one of those phones unlocked "
            + "could do it too. You can turn this off here at any time, and unpairing "
            + "a phone stops it for that phone.";

    /** The switch that lets paired phones see what each session is working on. */
    static final String DETAILS_HELP =
            "Off by default. When on, paired phones also get what each open session "
            + "is working on: its name, its current task, the last plain line it "
            + "said, and the project folder and the names of the files it used most "
            + "recently. This is read on this PC only, from the session's own "
            + "record, with anything that looks like a key, password or email "
            + "address taken out; never code, file contents, commands or what you "
            + "typed. It goes only over the end-to-end encrypted link (or your "
            + "relay, sealed), the phone keeps it in memory only, and it is gone "
            + "from the phone when you turn this off or unpair.";

    /** The switch that strips names from those details even when sharing is on. */
    static final String HIDE_NAMES_HELP =
            "Leaves out the session, project folder and file names, also inside "
            + "the lines; the phone then shows Session 1, Session 2 and so on.";

    /** The switch that offers this PC's link as a Bluetooth service, for a phone
        nearby with no network in common. */
    static final String BLUETOOTH_HELP =
            "Optional, for a phone near this PC without a shared network. First pair "
            + "the phone with this PC in Windows Bluetooth settings, then turn this "
            + "on and pair the phone here as usual. Stintmon offers its link as a "
            + "Bluetooth service only while this is on, and the link is end-to-end "
            + "encrypted on Bluetooth too.";

    /**
     * Shown when an entered tunnel address is not host:port, or is too long to fit in the pairing
     * code.
     */
    static final String TUNNEL_BAD =
            "That is not a host:port address (for example my-pc.example.net:443), or it is too long "
            + "for the pairing code.";

    /**
     * Whether the user turned the link on; running is whether it actually listens. It can be on
     * but not running while waiting for a private network.
     */
    final boolean on;
    final boolean running;
    /** The addresses this PC listens on. */
    final List<String> listening;
    /**
     * Open phone connections. The status line says "1 phone" only for exactly 1, so 0 reads "0
     * phones connected".
     */
    final int connections;
    /** Without local discovery, phones use the addresses in the code. */
    final boolean discovering;
    /**
     * Paired phones. canPair and pairHint compare this count with DeviceRegistry.MAX_DEVICES.
     */
    final List<DeviceRegistry.Device> devices;
    /**
     * The pending pairing code, or null. canPair offers a new code only while this is null, and
     * expires() needs it non-null.
     */
    final PairingLink pairing;
    /** One line of outcome, or null. */
    final String note;
    /**
     * Zone used for the pairing date and the HH:mm expiry time.
     */
    final ZoneId zone;
    /** The optional public address of a tunnel this PC's user runs, or null. */
    final String tunnel;
    /** The optional relay address, or null. */
    final String relay;
    /** What the relay last did, or null. */
    final String relayState;
    /** Whether Bluetooth is available in Stintmon on this system at all. */
    final boolean bluetoothAvailable;
    /** Whether this PC offers its link over Bluetooth. */
    final boolean bluetooth;
    /** What the Bluetooth offer is doing, in one plain line, or null. */
    final String bluetoothState;
    /** Whether paired phones also get session names and detail lines. */
    final boolean shareDetails;
    /** Whether the names inside those details are left out. */
    final boolean hideDetailNames;
    /**
     * The relay script switch and what the last request through the relay did, or null.
     */
    final boolean relayScripts;
    final String relayScriptsState;
    /** What this PC is called on its paired phones, already cleaned. */
    final String pcName;
    /**
     * Whether reaching this PC from away is on. awayLine reads route only when this is true.
     */
    final boolean away;
    /** Which way phones reach this PC when away. */
    final AppCore.Route route;
    /** The tunnel and relay this PC's user runs; either may be null. */
    final String ownTunnel;
    /**
     * Our relay is never stored here, so relayLine and canGoAway only ever see a relay the user
     * runs.
     */
    final String ownRelay;

    /** Without a relay. */
    PhoneLinkView(boolean on, boolean running, List<String> listening, int connections,
                  boolean discovering, List<DeviceRegistry.Device> devices,
                  PairingLink pairing, String note, ZoneId zone, String tunnel) {
        // No relay, so the relay state is null as well.
        this(on, running, listening, connections, discovering, devices, pairing,
                note, zone, tunnel, null, null);
    }

    /** As above, with the relay and what it last did. */
    PhoneLinkView(boolean on, boolean running, List<String> listening, int connections,
                  boolean discovering, List<DeviceRegistry.Device> devices,
                  PairingLink pairing, String note, ZoneId zone, String tunnel,
                  String relay, String relayState) {
        // Defaults: Bluetooth unavailable and off, details and relay scripts off, name "My PC".
        // Away is on when a tunnel or relay is set. A relay that OurRelay.is accepts gives OURS
        // and leaves ownRelay null; a tunnel alone gives OWN.
        this(on, running, listening, connections, discovering, devices, pairing,
                note, zone, tunnel, relay, relayState,
                false, false, null, false, false, false, null, "My PC",
                tunnel != null || relay != null,
                // NONE when neither a tunnel nor a relay is set.
                relay != null && OurRelay.is(relay) ? AppCore.Route.OURS
                        : tunnel == null && relay == null ? AppCore.Route.NONE
                        : AppCore.Route.OWN,
                tunnel, relay != null && OurRelay.is(relay) ? null : relay);
    }

    /** The full form. */
    private PhoneLinkView(boolean on, boolean running, List<String> listening,
                          int connections, boolean discovering,
                          List<DeviceRegistry.Device> devices, PairingLink pairing,
                          String note, ZoneId zone, String tunnel, String relay,
                          String relayState, boolean bluetoothAvailable,
                          boolean bluetooth, String bluetoothState,
                          boolean shareDetails, boolean hideDetailNames,
                          boolean relayScripts, String relayScriptsState,
                          String pcName,
                          boolean away, AppCore.Route route,
                          String ownTunnel, String ownRelay) {
        this.on = on;
        this.running = running;
        // List.copyOf keeps later changes to the caller's list out of this view. It throws on a
        // null list or a null address.
        this.listening = List.copyOf(listening);
        this.connections = connections;
        this.discovering = discovering;
        this.devices = List.copyOf(devices);
        this.pairing = pairing;
        this.note = note;
        this.zone = zone;
        this.tunnel = tunnel;
        this.relay = relay;
        this.relayState = relayState;
        this.bluetoothAvailable = bluetoothAvailable;
        this.bluetooth = bluetooth;
        this.bluetoothState = bluetoothState;
        this.shareDetails = shareDetails;
        this.hideDetailNames = hideDetailNames;
        this.relayScripts = relayScripts;
        this.relayScriptsState = relayScriptsState;
        // Cleaned on every construction, withPcName included, so pcName always holds the cleaned
        // form.
        this.pcName = PcName.clean(pcName);
        this.away = away;
        this.route = route;
        this.ownTunnel = ownTunnel;
        this.ownRelay = ownRelay;
    }

    /**
     * Here note is the Bluetooth state line. The view's own outcome note is kept as this.note.
     */
    PhoneLinkView withBluetooth(boolean available, boolean state, String note) {
        return new PhoneLinkView(on, running, listening, connections, discovering,
                devices, pairing, this.note, zone, tunnel, relay, relayState,
                available, state, note, shareDetails, hideDetailNames,
                relayScripts, relayScriptsState, pcName, away, route, ownTunnel, ownRelay);
    }

    /**
     * Each with-method builds a new view that replaces only the named fields and carries every
     * other field over unchanged.
     */
    PhoneLinkView withDetails(boolean share, boolean hideNames) {
        return new PhoneLinkView(on, running, listening, connections, discovering,
                devices, pairing, note, zone, tunnel, relay, relayState,
                bluetoothAvailable, bluetooth, bluetoothState, share, hideNames,
                relayScripts, relayScriptsState, pcName, away, route, ownTunnel, ownRelay);
    }

    PhoneLinkView withRelayScripts(boolean relayScripts, String relayScriptsState) {
        return new PhoneLinkView(on, running, listening, connections, discovering,
                devices, pairing, note, zone, tunnel, relay, relayState,
                bluetoothAvailable, bluetooth, bluetoothState, shareDetails, hideDetailNames,
                relayScripts, relayScriptsState, pcName, away, route, ownTunnel, ownRelay);
    }

    PhoneLinkView withPcName(String pcName) {
        return new PhoneLinkView(on, running, listening, connections, discovering,
                devices, pairing, note, zone, tunnel, relay, relayState,
                bluetoothAvailable, bluetooth, bluetoothState, shareDetails, hideDetailNames,
                relayScripts, relayScriptsState, pcName, away, route, ownTunnel, ownRelay);
    }

    /**
     * Tunnel and relay stay as they were; only the away choice and the user's own addresses
     * change.
     */
    PhoneLinkView withAway(boolean away, AppCore.Route route, String ownTunnel, String ownRelay) {
        return new PhoneLinkView(on, running, listening, connections, discovering,
                devices, pairing, note, zone, tunnel, relay, relayState,
                bluetoothAvailable, bluetooth, bluetoothState, shareDetails, hideDetailNames,
                relayScripts, relayScriptsState, pcName, away, route, ownTunnel, ownRelay);
    }

    /** Whether the chosen away route has what it needs to be turned on. */
    boolean canGoAway() {
        // && binds before ||: OURS needs nothing more, OWN needs a tunnel or a relay, and NONE
        // never qualifies.
        return route == AppCore.Route.OURS
                || route == AppCore.Route.OWN && (ownTunnel != null || ownRelay != null);
    }

    /** Away from home: off, on through ours, or on through their own relay or tunnel. */
    String awayLine() {
        if (!away) return AWAY_OFF;
        if (route == AppCore.Route.OURS) {
            // plainState may return null, which gives the line without a colon.
            String what = PhoneLink.plainState(relayState);
            return what == null ? "On, through our relay."
                    : "On, through our relay: " + what + ".";
        }
        // When both are set, the own relay is reported in place of the tunnel.
        return ownRelay != null ? relayLine() : tunnelLine();
    }

    String pcNameLine() {
        return "Name shown on your phone: " + pcName;
    }

    String status() {
        if (!on) return "Off. Nothing listens for phones.";
        if (!running) return "On, waiting for a private network (home or office Wi-Fi, or a VPN).";
        String phones = connections == 1 ? "1 phone connected"
                : connections + " phones connected";
        // With no listening address, the only ways in are the relay or Bluetooth.
        if (listening.isEmpty()) {
            // Say where phones find this PC when it listens on no address.
            String how = relay == null ? "Bluetooth"
                    : bluetooth ? "your relay or Bluetooth" : "your relay";
            return "On. Not listening on this PC; phones reach it through " + how
                    + " only. " + phones + ".";
        }
        List<String> shown = new ArrayList<>();
        for (String address : listening) {
            shown.add(tunnel != null && address.startsWith("127.0.0.1:")
                    ? address + " (for your tunnel)" : address);
        }
        return "On. Listening on " + String.join(", ", shown)
                + ". " + phones + "."
                + (discovering ? "" : " Local discovery is unavailable, so phones use the addresses in the code.");
    }

    /** The own tunnel line. */
    String tunnelLine() {
        return ownTunnel == null ? "Own tunnel: none."
                : "Own tunnel: phones also try " + ownTunnel + ".";
    }

    /** The own relay line: the address and, when it is the relay in use, what it last did. */
    String relayLine() {
        if (ownRelay == null) return "Own relay: none.";
        // The last relay state is shown only when the user's relay is the one in use, so another
        // relay's state never appears beside it.
        boolean chosen = ownRelay.equals(relay);
        return "Own relay: " + ownRelay
                + (chosen && relayState != null ? ", " + relayState : "") + ".";
    }

    /** What the Bluetooth offer is doing. */
    String bluetoothLine() {
        if (!bluetoothAvailable) {
            return "Bluetooth: not available in Stintmon on this system yet.";
        }
        if (!bluetooth) return "Bluetooth: off.";
        return bluetoothState == null
                ? "Bluetooth: on; offered while the phone link is on."
                : "Bluetooth: " + bluetoothState + ".";
    }

    /** Scripts through the relay: on or off, and what the last request did. */
    String relayScriptsLine() {
        if (!relayScripts) return "Scripts through your relay: off.";
        // The switch may be on before any relay exists; it takes effect once one is set.
        if (relay == null) {
            return "Scripts through your relay: on, once a relay is set.";
        }
        return relayScriptsState == null
                ? "Scripts through your relay: on, while the phone link is on."
                : "Scripts through your relay: " + relayScriptsState + ".";
    }

    /** A code needs a running link, no pending code, and room for another phone. */
    boolean canPair() {
        // Needs a running link, not just one that is on. Also needs no code outstanding and a free
        // slot.
        return running && pairing == null && devices.size() < DeviceRegistry.MAX_DEVICES;
    }

    /** Why Pair phone is not offered, or null when it is. */
    String pairHint() {
        // Off is reported before the phone limit, so a full list with the link off still asks to
        // turn it on.
        if (!on) return "Turn the phone link on to pair a phone.";
        if (devices.size() >= DeviceRegistry.MAX_DEVICES) {
            return "Up to 8 phones can be paired. Unpair one to add another.";
        }
        return null;
    }

    /** When the pending code stops working. */
    String expires() {
        // expiresAtSeconds is in seconds. Multiplying by 1000L does the math in long, so
        // 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow. This requires a
        // pending code, since pairing must not be null.
        return "The code works once and expires at " + time(pairing.expiresAtSeconds * 1000L) + ".";
    }

    String deviceLine(DeviceRegistry.Device device) {
        // The pairing date is shown in this view's zone, so a phone paired near midnight shows the
        // local day.
        String when = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(zone)
                .format(Instant.ofEpochMilli(device.pairedAtMillis));
        return device.name + "  (paired " + when + ")";
    }

    String time(long millis) {
        // 24-hour time in this view's zone.
        return DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
                .format(Instant.ofEpochMilli(millis));
    }

    /** The confirmation sentence, naming the phone and what marking it lost means. */
    static String lostQuestion(DeviceRegistry.Device device) {
        return "Mark " + device.name + " as lost? This cuts it off from this computer "
                + "right away: its pairing is deleted, so it gets no more numbers, here "
                + "or through your relay, and can no longer turn scripts on or off. "
                + "Stintmon clears its own data on that phone (the pairing, numbers, "
                + "session details and script list) only if the phone connects to this "
                + "computer again, directly or through your relay, within 30 days. "
                + "Nothing else on the phone is changed. To use it again later, pair "
                + "it again with a new code.";
    }

    /** The status line after a lost phone. */
    static String lostDone(DeviceRegistry.Device device) {
        // Assumes other PCs may hold the pairing, so the advice to mark it lost on each of them is
        // included.
        return lostDone(device, true);
    }

    /** The status line after a lost phone: deletion is asked for, not completed,
        and another PC may hold the pairing. */
    static String lostDone(DeviceRegistry.Device device, boolean otherPcs) {
        return device.name
                + " was marked lost and cut off. If it connects again within 30 days, "
                + "it is told to clear the app's data on it."
                + (otherPcs ? " If this phone is paired with other PCs, mark it as lost "
                        + "on each of them too. This PC can't do that for them." : "");
    }

    static String unpairQuestion(DeviceRegistry.Device device) {
        return "Unpair " + device.name + "? It stops getting updates right away and "
                + "needs a new code to pair again.";
    }

    /** The pairing QR as a square black-on-white image with a four-module border. */
    static BufferedImage qrImage(String payload, int pixelsPerModule) {
        // US-ASCII: any non-ASCII character in the payload becomes '?' before encoding.
        QrCode qr = QrCode.encode(payload.getBytes(StandardCharsets.US_ASCII));
        // Four modules of white around the symbol: the quiet zone the QR standard requires for
        // reliable scanning.
        int border = 4;
        // For example, a 29-module code at 4 pixels per module gives (29 + 8) × 4 = 148 pixels per
        // side.
        int side = (qr.size + 2 * border) * pixelsPerModule;
        var image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Integer division maps each pixel to its module. Negative values fall in the
                // border.
                int col = x / pixelsPerModule - border;
                int row = y / pixelsPerModule - border;
                // The bounds are checked first, so qr.dark is called only for modules inside the
                // code.
                boolean dark = col >= 0 && row >= 0 && col < qr.size && row < qr.size
                        && qr.dark(col, row);
                // 0 is black and 0xFFFFFF white in TYPE_INT_RGB.
                image.setRGB(x, y, dark ? 0 : 0xFFFFFF);
            }
        }
        return image;
    }
}
