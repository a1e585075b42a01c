package usagemonitor.desktop.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.android.logic.PhoneConnection;
import usagemonitor.android.logic.PhonePairing;
import usagemonitor.android.logic.PhoneState;
import usagemonitor.android.logic.PhoneView;
import usagemonitor.core.link.Channel;
import usagemonitor.core.link.LinkClient;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.SlotAsk;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.HistorySlot;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.history.HourBucket;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.platform.HomeEnv;

/** History slots over the live link, Bluetooth, and the phone example, against a running {@link PhoneLink}. */
class LinkJobsTest {

    /**
     * One hour in milliseconds.
     */
    static final long H = 3_600_000L;
    /**
     * The timeout applies to connecting only. Read timeouts are set on the socket by callers.
     */
    static final PhoneConnection.Opener TCP = (host, port, timeout) -> {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    };

    @TempDir
    Path dir;
    final SecureRandom random = new SecureRandom();
    final long now = System.currentTimeMillis();
    PhoneLink link;

    @AfterEach
    void stop() {
        // Each test must have called link() first, or there is nothing to close.
        link.close();
    }

    /** A link that lets any phone pair, to listen on these addresses. */
    PhoneLink link(InetAddress... addresses) {
        // The address supplier returns exactly the given addresses. With none, the link has no
        // network address to listen on.
        link = new PhoneLink(dir, random, System::currentTimeMillis, () -> List.of(addresses), 0, false, () -> { });
        link.setPairApproval((name, at) -> LinkServer.PairDecision.ALLOW);
        return link;
    }

    /** "work" at 80% of its 5-hour limit. */
    LinkPayload numbers() {
        return new LinkPayload(now, List.of(new LinkPayload.Account("work", "y",
                new LinkPayload.Limit(80.0, false, now + 2 * H), new LinkPayload.Limit(10.0, false, now + 100 * H))), List.of());
    }

    @Test
    void aSlotAskedOverTheLinkHasTheAskedAccountsHoursWithoutNamesWhenHidden() throws Exception {
        Env env = HomeEnv.of(dir);
        // Start of the hour three hours back. For example, at 10:20 this is 07:00.
        long hour = (now / H - 3) * H;
        AppCore core = AppCore.open(env, dir.resolve("data"));
        core.history().record(List.of(
                new HourBucket("work", hour, 100, 0, 0, 0, 100, Map.of(), Map.of(), Map.of("app", 100.0)),
                new HourBucket("home", hour, 300, 0, 0, 0, 300, Map.of(), Map.of(), Map.of("site", 300.0))), List.of());
        // This is held in a reference so the running link's handler sees the change made between
        // the two asks.
        var details = new AtomicReference<>(PayloadBuilder.Details.ON);
        link(InetAddress.getLoopbackAddress()).start();
        // As the desktop app joins them.
        link.slots(ask -> SlotAnswers.answer(ask, List.of("work", "home"), details.get(), true,
                (accounts, spans, before, from, to) -> core.historySlot(accounts, spans, before, from, to,
                        System.currentTimeMillis())));

        StaticKeys phone = StaticKeys.generate(random);
        PhoneState.Pairing pc = PhonePairing.pair(PairingLink.parse(link.offerPairing().toUri()), phone, "Pixel",
                TCP, random, now);
        String address = pc.addresses.get(0);
        try (Socket socket = TCP.open(PairingLink.host(address), PairingLink.port(address), 5_000)) {
            // A read timeout makes a missing slot fail the test instead of hanging it.
            socket.setSoTimeout(10_000);
            LinkClient client = LinkClient.connect(socket.getInputStream(), socket.getOutputStream(), socket, phone,
                    pc.desktopKey, random);
            // This asks for account 1 ("home") over the hour holding its 300-token bucket.
            SlotAsk ask = new SlotAsk(7, List.of(1), List.of(new long[] {hour, hour + H}), List.of(), hour - H, hour + H);
            HistorySlot shared = slot(client, ask);
            // Only the asked account comes back, so work's 100 tokens are absent.
            assertEquals(List.of(300L), shared.accounts());
            assertEquals(Set.of("site"), shared.spent().projects().keySet());
            details.set(PayloadBuilder.Details.ON_WITHOUT_NAMES);
            HistorySlot hidden = slot(client, ask);
            assertEquals(List.of(300L), hidden.accounts());
            // The token total stays the same when names are hidden, but the project names go.
            assertTrue(hidden.spent().projects().isEmpty());
        }
    }

    static HistorySlot slot(LinkClient client, SlotAsk ask) throws Exception {
        client.askSlot(ask);
        // Other messages, such as payload pushes, are skipped until the slot numbered like the ask
        // arrives. A null means the connection ended.
        for (LinkClient.Message m; (m = client.receive()) != null; ) {
            if (m.kind == LinkClient.Message.Kind.SLOT && m.script == ask.number()) {
                // Decoding needs the number of accounts that were asked for.
                return HistorySlot.decode(m.slot, ask.accounts().size());
            }
        }
        return fail("no slot came");
    }

    @Test
    void aBluetoothPhoneIsServedLikeASocketOne() throws Exception {
        link();
        // Bluetooth stays unavailable until an RFCOMM server is supplied, so turning it on throws.
        assertFalse(link.bluetoothAvailable());
        assertThrows(IOException.class, () -> link.setBluetooth(true));

        // The phone's end of each connection is piped to the computer's, which the listener accepts.
        BlockingQueue<Channel> incoming = new LinkedBlockingQueue<>();
        // accept blocks until the phone side queues a channel. An interrupt while waiting becomes
        // an InterruptedIOException, since accept may only throw IOException.
        link.useRfcomm((service, name) -> new Rfcomm.Server() {
            @Override public Channel accept() throws IOException {
                try {
                    return incoming.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            @Override public String radioAddress() {
                // This address is reported back in bluetoothState.
                return "00:1A:7D:DA:71:13";
            }

            @Override public void close() {
            }
        });
        PhoneConnection.BluetoothOpener nearby = device -> {
            // Pipes have 64 KiB (1 << 16) buffers. Each end must be read and written from
            // different threads, or a full pipe blocks.
            PipedInputStream fromPc = new PipedInputStream(1 << 16);
            PipedInputStream pcIn = new PipedInputStream(1 << 16);
            PipedOutputStream toPc = new PipedOutputStream(pcIn);
            PipedOutputStream pcOut = new PipedOutputStream(fromPc);
            // The computer's end is queued for accept before the phone gets its own end.
            incoming.add(Channel.of(pcIn, pcOut, () -> { pcIn.close(); pcOut.close(); }));
            return Channel.of(fromPc, toPc, () -> { fromPc.close(); toPc.close(); });
        };
        link.setBluetooth(true);
        link.start();
        assertEquals("ready (00:1A:7D:DA:71:13)", link.bluetoothState());

        StaticKeys phone = StaticKeys.generate(random);
        PairingLink offer = PairingLink.parse(link.offerPairing().toUri());
        assertTrue(PhonePairing.usesBluetooth(offer.addresses), offer.addresses.toString());
        // No TCP opener is given, so pairing and fetching can only go over the Bluetooth opener.
        PhoneState.Pairing pc = PhonePairing.pair(offer, phone, "Pixel", null, nearby, random, now);
        link.publish(numbers());
        PhoneConnection.Fetch fetch = PhoneConnection.fetchOnce(phone, pc.desktopKey, pc.addresses, null, nearby,
                random, 5_000);
        assertEquals(PhoneView.Conn.CONNECTED, fetch.conn);
        assertEquals(now, fetch.payload.atMillis);
    }

    @Test
    void thePhoneExamplePairsFetchesAndPrintsWhatThePhoneShows() throws Exception {
        link(InetAddress.getLoopbackAddress()).start();
        link.publish(numbers());
        // The example runs on the same java launcher with this module's classes as its classpath.
        String classes = Path.of(PhoneView.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process example = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", classes, "examples/Phone.java", link.offerPairing().toUri()).redirectErrorStream(true).start();
        // All output is read before waiting, so a full output pipe cannot stall the child process.
        String out = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, example.waitFor(), out);
        assertTrue(out.lines().toList().containsAll(List.of("1 account, 0 sessions", "work: 80% 5-hour")), out);
        // The example pairs under its own device name.
        assertEquals("Example phone", link.devices().get(0).name);
    }
}
