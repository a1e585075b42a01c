/*
 * Runs the desktop PhoneLink against the phone-side logic over real loopback sockets, with a fixed
 * clock and a temp folder. Tests pair a phone through a parsed pairing URI and then check one-shot
 * fetches, a long-running PhoneConnection on a virtual thread, revoking and marking lost, and
 * reaching the PC through a local relay and its mailbox. Each test gets a fresh link that starts
 * before it and closes after it.
 */
package usagemonitor.desktop.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.android.logic.Backoff;
import usagemonitor.android.logic.PhoneConnection;
import usagemonitor.android.logic.PhonePairing;
import usagemonitor.android.logic.PhoneState;
import usagemonitor.android.logic.PhoneView;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.scripts.ScriptControl;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.desktop.scripts.ScriptManager;

class PhoneLinkTest {

    /**
     * Opens a plain TCP socket that honours the connect timeout the phone code passes in.
     */
    static final PhoneConnection.Opener TCP = (host, port, timeout) -> {
        var socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    };

    @TempDir
    Path dir;
    final SecureRandom random = new SecureRandom();
    /**
     * A movable clock lets tests push time past the pairing offer's lifetime without waiting.
     */
    final AtomicLong now = new AtomicLong(1_700_000_000_000L);
    PhoneLink link;

    @BeforeEach
    void start() throws Exception {
        var loopback = InetAddress.getByName("127.0.0.1");
        // The address supplier gives only loopback, so pairing offers and connections stay on this
        // machine.
        link = new PhoneLink(dir, random, now::get, () -> List.of(loopback), 0, false, () -> { });
        link.start();
    }

    @AfterEach
    void stop() {
        link.close();
    }

    PhoneState.Pairing pair(StaticKeys phone, LinkServer.PairDecision answer) throws Exception {
        // The approval is set before the offer is made, so the link answers this pairing with the
        // given decision whatever the name or time.
        link.setPairApproval((name, at) -> answer);
        return PhonePairing.pair(PairingLink.parse(link.offerPairing().toUri()), phone, "Pixel", TCP, random, now.get());
    }

    /** Why pairing a new phone with this offer fails. */
    String refused(PairingLink offer) {
        return assertThrows(PhonePairing.PairingException.class,
                () -> PhonePairing.pair(offer, StaticKeys.generate(random), "Other", TCP, random, now.get())).getMessage();
    }

    PhoneConnection.Fetch fetch(StaticKeys phone, PhoneState.Pairing pc) {
        // A single connect-and-read against the paired addresses, with a five-second timeout.
        return PhoneConnection.fetchOnce(phone, pc.desktopKey, pc.addresses, TCP, random, 5_000);
    }

    /** Waits for this among what the phone heard. */
    static void hear(BlockingQueue<Object> heard, Object expected) throws InterruptedException {
        // Each poll waits up to ten seconds and other items are skipped. The wait fails only after
        // ten seconds with nothing new, not after ten seconds in total.
        for (Object o; (o = heard.poll(10, TimeUnit.SECONDS)) != null; ) {
            // The match uses equals, so a payload time must be passed as a long such as 2_000L,
            // because the listener adds a boxed long.
            if (o.equals(expected)) {
                return;
            }
        }
        fail("never heard " + expected);
    }

    static LinkPayload numbers(long at) {
        return new LinkPayload(at, List.of(), List.of());
    }

    @Test
    void aPhonePairsWithTheLinkOnceWhenAllowed() throws Exception {
        var offer = PairingLink.parse(link.offerPairing().toUri());
        link.setPairApproval((name, at) -> LinkServer.PairDecision.ALLOW);
        assertNotNull(PhonePairing.pair(offer, StaticKeys.generate(random), "Pixel", TCP, random, now.get()));
        // The name the phone gave while pairing is stored and also written to devices.json in the
        // data folder.
        assertEquals("Pixel", link.devices().get(0).name);
        assertTrue(Files.readString(dir.resolve("devices.json")).contains("Pixel"));
        // The offer has been used once, so a second phone using it is refused.
        assertEquals(PhonePairing.REFUSED, refused(offer));
        link.setPairApproval((name, at) -> LinkServer.PairDecision.BLOCK);
        // A fresh offer under a BLOCK decision fails with a different message than a used one.
        assertEquals(PhonePairing.NOT_ALLOWED, refused(PairingLink.parse(link.offerPairing().toUri())));
        assertEquals(1, link.devices().size());
    }

    @Test
    void anExpiredPairingLinkIsRefused() throws Exception {
        var offer = PairingLink.parse(link.offerPairing().toUri());
        // Moving the clock eleven minutes past the offer makes it stale, and no device is added.
        now.addAndGet(11 * 60_000L);
        assertEquals(PhonePairing.REFUSED, refused(offer));
        assertTrue(link.devices().isEmpty());
    }

    @Test
    void thePhoneGetsTheNumbersThePauseAndItsScriptAnswers() throws Exception {
        link.setScripts(new ScriptManager(dir, System::currentTimeMillis));
        var phone = StaticKeys.generate(random);
        var pc = pair(phone, LinkServer.PairDecision.ALLOW);
        link.publish(numbers(1_000));
        assertEquals(1_000, fetch(phone, pc).payload.atMillis);
        // Publishing null puts the link in pause, and a fetch then reports PAUSED instead of a
        // payload.
        link.publish(null);
        assertEquals(PhoneView.Conn.PAUSED, fetch(phone, pc).conn);

        BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        var connection = new PhoneConnection(phone, pc.desktopKey, () -> pc.addresses, TCP, new PhoneConnection.Listener() {
            public void state(PhoneView.Conn status) { }
            public void data(LinkPayload payload) { heard.add(payload.atMillis); }
            public void scripts(ScriptList scripts) { heard.add(scripts.items); }
            public void scriptDone(int script, ScriptControl.Result result) { heard.add(result); }
        }, new Backoff(), random);
        Thread.ofVirtual().start(connection);
        link.publish(numbers(2_000));
        // The phone hears the new payload time and then an empty script list, matched in that
        // order.
        hear(heard, 2_000L);
        hear(heard, List.of());
        link.publish(numbers(3_000), true);
        hear(heard, 3_000L);
        // No script 7 on this PC: the gate checked the phone's signature and says so.
        assertTrue(connection.setScript(7, true));
        hear(heard, ScriptControl.Result.NOT_ALLOWED);
        connection.stop();
    }

    @Test
    void anUnpairedPhoneIsRefusedAndALostOneIsToldItWasCutOff() throws Exception {
        link.publish(numbers(1_000));
        var unpaired = StaticKeys.generate(random);
        var pc = pair(unpaired, LinkServer.PairDecision.ALLOW);
        var lost = StaticKeys.generate(random);
        pair(lost, LinkServer.PairDecision.ALLOW);
        assertTrue(link.revoke(DeviceRegistry.idFor(unpaired.publicKey())));
        // A plain revoke gives the phone no notice: the fetch fails as OFFLINE and the revoked
        // flag stays false.
        var refused = fetch(unpaired, pc);
        assertEquals(PhoneView.Conn.OFFLINE, refused.conn);
        // Both phones paired with the same PC, so the first pairing's desktop key and addresses
        // serve the lost phone too.
        assertFalse(refused.revoked);

        BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        var connection = new PhoneConnection(lost, pc.desktopKey, () -> pc.addresses, TCP, new PhoneConnection.Listener() {
            public void state(PhoneView.Conn status) { }
            public void data(LinkPayload payload) { heard.add(payload.atMillis); }
            public void revoked() { heard.add("cut off"); }
        }, new Backoff(), random);
        Thread.ofVirtual().start(connection);
        hear(heard, 1_000L);
        // Marking a connected phone lost pushes a notice to it, which the listener turns into the
        // text it records.
        assertTrue(link.markLost(DeviceRegistry.idFor(lost.publicKey())));
        hear(heard, "cut off");
        assertTrue(fetch(lost, pc).revoked);
    }

    @Test
    void awayThePhoneReachesThePcThroughTheRelayAndItsMailbox() throws Exception {
        int[] port = new int[1];
        // The relay accepts only this link's relay id and reports the port it bound into port[0].
        var relay = RelayCommandTest.startRelay(dir, List.of(link.relayId()), new ByteArrayOutputStream(), port);
        try {
            var at = "127.0.0.1:" + port[0];
            link.setRelay(at);
            link.setMailbox(at);
            var phone = StaticKeys.generate(random);
            var pc = pair(phone, LinkServer.PairDecision.ALLOW);
            // With a relay set, the pairing hands the phone an r/ address for it next to the
            // direct ones.
            assertTrue(pc.addresses.contains("r/" + at), pc.addresses.toString());
            link.publish(numbers(5_000));
            LinkPayload boxed = null;
            // Waits up to about ten seconds, in 100 ms steps, until the mailbox holds the
            // published payload and the link reports its relay as connected.
            for (int i = 0; i < 100 && (boxed == null || !"connected".equals(link.relayState())); i++) {
                Thread.sleep(100);
                boxed = PhoneConnection.fetchBox(TCP, "m/" + at, phone, pc.desktopKey, 5_000);
            }
            assertEquals(5_000, boxed.atMillis);
            // Only the relay address is offered, so a CONNECTED result shows the data went through
            // the relay.
            var relayed = PhoneConnection.fetchOnce(phone, pc.desktopKey, List.of("r/" + at), TCP, random, 5_000);
            assertEquals(PhoneView.Conn.CONNECTED, relayed.conn);
            assertEquals(5_000, relayed.payload.atMillis);
        } finally {
            // Interrupting the relay's thread is how the helper says it is stopped.
            relay.interrupt();
        }
    }
}
