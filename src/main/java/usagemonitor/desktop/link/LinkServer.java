package usagemonitor.desktop.link;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

import usagemonitor.core.link.Channel;
import usagemonitor.core.link.LinkWire;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.PcName;
import usagemonitor.core.link.SlotAsk;
import usagemonitor.core.noise.HandshakeState;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.NumberedOrder;
import usagemonitor.core.payload.PayloadException;
import usagemonitor.core.scripts.ScriptControl;
import usagemonitor.core.scripts.ScriptEdit;
import usagemonitor.core.scripts.ScriptList;

/**
 * The computer's end of the phone link, over {@link LinkWire}: takes connections, pairs new
 * phones while a pairing offer is open, and sends paired phones the latest numbers at the
 * pace each asked for.
 */
public final class LinkServer {

    /** How long the handshake may take. */
    static final int HANDSHAKE_MS = 10_000;
    /** How long a paired phone may stay silent; it pings every minute. */
    static final int IDLE_MS = 180_000;
    /** How long a pairing offer stays open. */
    static final long PAIRING_MS = 10 * 60_000L;
    /** The wait after a failed accept or receive. */
    static final long PAUSE_MS = 200;

    private static final byte[] PAUSED = {LinkWire.PAUSED};
    private static final byte[] PONG = {LinkWire.PONG};
    private static final byte[] REVOKED = {LinkWire.REVOKED};
    /** Wakes a connection's sender without sending anything. */
    private static final byte[] WAKE = {};

    private final StaticKeys keys;
    private final DeviceRegistry registry;
    private final SecureRandom random;
    private final LongSupplier clock;
    private final Listener listener;

    private final List<ServerSocket> sockets = new CopyOnWriteArrayList<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    /** The flags each phone last sent, by key in hex. */
    private final Map<String, Integer> knows = new ConcurrentHashMap<>();
    private volatile boolean closed;
    private volatile boolean published;
    private volatile LinkPayload latest;
    private volatile byte[] scripts;
    private volatile byte[] name;
    private volatile byte[] addresses;
    private volatile PairApproval approval;
    private volatile Consumer<NumberedOrder> orderSink;
    private volatile Function<byte[], byte[]> slots;
    private volatile ScriptGate gate;
    /** The open pairing offer, spent by its first use. */
    private PairingLink offer;

    public LinkServer(StaticKeys keys, DeviceRegistry registry, SecureRandom random, LongSupplier clock,
            Listener listener) {
        this.keys = keys;
        this.registry = registry;
        this.random = random;
        this.clock = clock;
        this.listener = listener;
    }

    /** Listens on each address, all on one port; 0 takes a free one. Returns the port. */
    public synchronized int start(List<InetAddress> addrs, int port) throws IOException {
        int bound = port;
        try {
            for (var addr : addrs) {
                var socket = new ServerSocket();
                sockets.add(socket);
                socket.bind(new InetSocketAddress(addr, bound));
                bound = socket.getLocalPort();
            }
        } catch (IOException e) {
            for (var socket : sockets) {
                socket.close();
            }
            sockets.clear();
            throw e;
        }
        for (var socket : sockets) {
            Thread.ofVirtual().name("link-accept").start(() -> accept(socket));
        }
        return bound;
    }

    /** Runs with no socket of its own: phones come only through {@link #handle}. */
    public void startUnbound() {
        // Nothing to bind; handle() takes the tunnel's, relay's and Bluetooth's connections.
    }

    private void accept(ServerSocket socket) {
        while (!closed && !socket.isClosed()) {
            Socket phone;
            try {
                phone = socket.accept();
            } catch (IOException e) {
                if (closed || socket.isClosed() || !pause()) {
                    return;
                }
                continue;
            }
            handle(Channel.of(phone));
        }
    }

    /** A short wait after a failed accept or receive; false when interrupted, to end the loop. */
    public static boolean pause() {
        try {
            Thread.sleep(PAUSE_MS);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Serves one incoming connection on its own thread. */
    public void handle(Channel channel) {
        var conn = new Conn(channel);
        conns.add(conn);
        if (closed) {
            conn.close();
        }
        listener.connectionsChanged(conns.size());
        Thread.ofVirtual().name("link-phone").start(() -> {
            try {
                serve(conn);
            } catch (IOException | NoiseException | RuntimeException ended) {
                // A dropped, forged or refused connection: only closing is left.
            } finally {
                conn.close();
                conns.remove(conn);
                listener.connectionsChanged(conns.size());
            }
        });
    }

    private void serve(Conn conn) throws IOException, NoiseException {
        var channel = conn.channel;
        channel.setReadTimeout(HANDSHAKE_MS);
        var hs = HandshakeState.responder(HandshakeState.Pattern.IK, LinkWire.PROLOGUE, keys, random);
        byte[] hello = hs.readMessage(LinkWire.readHandshake(channel.in()));
        byte[] phone = hs.remoteStatic();
        if (hello.length >= 17 && hello[0] == LinkWire.HELLO_PAIR) {
            pair(conn, hs, phone, hello);
            return;
        }
        if (hello.length != 1 || hello[0] != LinkWire.HELLO_CONNECT) {
            return;
        }
        var device = registry.find(phone);
        if (device == null) {
            var lost = registry.findLost(phone, clock.getAsLong());
            // An unknown phone is refused by closing before the handshake ends.
            if (lost != null) {
                finish(conn, hs).send(REVOKED);
                listener.lostPhoneTold(lost.name);
            }
            return;
        }
        conn.device = device;
        var session = finish(conn, hs);
        channel.setReadTimeout(IDLE_MS);
        queue(conn, scripts);
        var sender = Thread.ofVirtual().name("link-send").start(() -> sendLoop(conn));
        try {
            for (byte[] frame; (frame = session.receive()) != null; ) {
                received(conn, frame);
            }
        } finally {
            sender.interrupt();
        }
    }

    private LinkWire.Session finish(Conn conn, HandshakeState hs) throws IOException, NoiseException {
        var channel = conn.channel;
        LinkWire.write(channel.out(), hs.writeMessage(new byte[0]));
        conn.session = new LinkWire.Session(channel.in(), channel.out(), channel, hs.split());
        return conn.session;
    }

    private void pair(Conn conn, HandshakeState hs, byte[] phone, byte[] hello) throws IOException, NoiseException {
        byte[] secret = Arrays.copyOfRange(hello, 1, 17);
        String text = new String(hello, 17, hello.length - 17, StandardCharsets.UTF_8);
        String phoneName = text.isBlank() ? "Phone" : PcName.clean(text);
        long now = clock.getAsLong();
        synchronized (this) {
            if (offer == null || offer.expired(now) || !Primitives.equal(offer.secret, secret)
                    || (registry.list().size() >= DeviceRegistry.MAX_DEVICES && registry.find(phone) == null)) {
                return;
            }
            offer = null;
        }
        var session = finish(conn, hs);
        var ask = approval;
        PairDecision decision;
        try {
            decision = ask == null ? null : ask.decide(phoneName, now);
        } catch (InterruptedException e) {
            return;
        }
        if (decision == PairDecision.ALLOW) {
            var device = registry.add(phone, phoneName, clock.getAsLong());
            session.send(new byte[] {LinkWire.ALLOWED});
            listener.paired(device);
            return;
        }
        decision = decision == null ? PairDecision.NO_ANSWER : decision;
        listener.pairRefused(phoneName, now, decision);
        session.send(new byte[] {LinkWire.NOT_ALLOWED});
    }

    /** Sends what is queued, and the numbers whenever the phone's pace says they are due. */
    private void sendLoop(Conn conn) {
        try {
            while (!closed) {
                // Taken before the numbers are read, so numbers published after it still count as urgent.
                boolean urgent = conn.urgent.getAndSet(false);
                byte[] data = dataFrame(conn);
                long now = clock.getAsLong();
                if (data != null && (urgent || due(conn, data, now))) {
                    conn.session.send(data);
                    conn.pace.sent(data, now);
                }
                for (byte[] next = conn.outbox.poll(1, TimeUnit.SECONDS); next != null; next = conn.outbox.poll()) {
                    if (next.length > 0) {
                        conn.session.send(next);
                    }
                    if (next == REVOKED) {
                        listener.lostPhoneTold(conn.device.name);
                        conn.close();
                        return;
                    }
                }
            }
        } catch (InterruptedException | IOException | NoiseException ended) {
            conn.close();
        }
    }

    private static boolean due(Conn conn, byte[] content, long now) {
        if (conn.saver && conn.screenOff) {
            return conn.pace.due(content, SendPace.SCREEN_OFF_MS, SendPace.SCREEN_OFF_MS, now);
        }
        if (conn.saver && conn.metered) {
            return conn.pace.due(content, SendPace.SAVING_MS, SendPace.SAVER_HEARTBEAT_MS, now);
        }
        return conn.pace.due(content, conn.saver || !conn.live, now);
    }

    /** The numbers as this phone can read them, PAUSED for none, or {@code null} before any were published. */
    private byte[] dataFrame(Conn conn) {
        if (!published) {
            return null;
        }
        var payload = latest;
        if (payload == null) {
            return PAUSED;
        }
        int flags = knows(conn.device.key);
        if (payload != conn.madeFrom || flags != conn.madeFor) {
            conn.madeFrom = payload;
            conn.madeFor = flags;
            try {
                conn.made = LinkWire.frame(LinkWire.DATA, payload.forPeer(flags).encode());
            } catch (PayloadException e) {
                conn.made = null;
            }
        }
        return conn.made;
    }

    private void received(Conn conn, byte[] frame) {
        byte[] body = Arrays.copyOfRange(frame, 1, frame.length);
        switch (frame[0]) {
            case LinkWire.ASK_ADDRESSES -> queue(conn, addresses);
            case LinkWire.ASK_NAME -> queue(conn, name);
            case LinkWire.LIVE -> {
                conn.live = body.length > 0 && body[0] != 0;
                conn.wake();
            }
            case LinkWire.SAVER -> {
                int bits = body.length > 0 ? body[0] : 0;
                conn.saver = (bits & LinkWire.SAVER_ON) != 0;
                conn.screenOff = (bits & LinkWire.SAVER_SCREEN_OFF) != 0;
                conn.metered = (bits & LinkWire.SAVER_METERED) != 0;
                conn.wake();
            }
            case LinkWire.KNOWS -> {
                if (body.length == 4) {
                    int flags = ByteBuffer.wrap(body).getInt();
                    Integer was = knows.put(Primitives.toHex(conn.device.key), flags);
                    // The numbers as this phone reads them changed: send them now.
                    if (was == null || was != flags) {
                        conn.urgent.set(true);
                    }
                    conn.wake();
                }
            }
            case LinkWire.REFRESH -> {
                conn.urgent.set(true);
                conn.wake();
            }
            case LinkWire.SLOT_ASK -> {
                var source = slots;
                if (source != null && conn.slotGate.ask(clock.getAsLong())) {
                    queue(conn, source.apply(frame));
                }
            }
            case LinkWire.ORDER -> {
                var sink = orderSink;
                try {
                    if (sink != null) {
                        sink.accept(NumberedOrder.decode(body));
                    }
                } catch (PayloadException unreadable) {
                    // Not an order this computer understands: nothing to do.
                }
            }
            case LinkWire.SET_SCRIPT -> queue(conn, LinkWire.frame(LinkWire.SCRIPT_DONE, scriptDone(conn, body)));
            case LinkWire.EDIT_SCRIPT -> queue(conn, LinkWire.frame(LinkWire.SCRIPT_EDITED, scriptEdited(conn, body)));
            case LinkWire.PING -> queue(conn, PONG);
            default -> {
                // Something a newer phone sends.
            }
        }
    }

    private byte[] scriptDone(Conn conn, byte[] request) {
        int script;
        try {
            script = ScriptControl.decode(request).script();
        } catch (RuntimeException malformed) {
            script = 0;
        }
        var scriptGate = gate;
        return ScriptControl.answer(script, scriptGate == null ? ScriptControl.Result.NOT_ALLOWED
                : scriptGate.apply(keys, conn.device, request, false));
    }

    private byte[] scriptEdited(Conn conn, byte[] request) {
        var scriptGate = gate;
        if (scriptGate != null) {
            return scriptGate.phoneEdit(keys, conn.device, request, false).encode();
        }
        int number;
        try {
            number = ScriptEdit.decode(request).spec().number();
        } catch (RuntimeException malformed) {
            number = 0;
        }
        return new ScriptEdit.Answer(ScriptEdit.Result.NOT_ALLOWED, number).encode();
    }

    private static void queue(Conn conn, byte[] frame) {
        if (frame != null && frame.length <= LinkWire.MAX_FRAME) {
            conn.outbox.offer(frame);
        }
    }

    /** Queues a frame for every paired connection. */
    private void broadcast(byte[] frame) {
        for (var conn : conns) {
            if (conn.device != null) {
                queue(conn, frame);
            }
        }
    }

    public List<InetSocketAddress> boundAddresses() {
        var out = new ArrayList<InetSocketAddress>();
        for (var socket : sockets) {
            if (socket.getLocalSocketAddress() instanceof InetSocketAddress bound) {
                out.add(bound);
            }
        }
        return out;
    }

    /** Connections open now, paired or still in their handshake. */
    public int connectionCount() {
        return conns.size();
    }

    public void publish(LinkPayload payload) throws PayloadException {
        publish(payload, false);
    }

    /**
     * The numbers for paired phones, {@code null} to show them paused. {@code urgent} sends them now,
     * whatever pace a phone asked for. Throws when they are too big for the link.
     */
    public void publish(LinkPayload payload, boolean urgent) throws PayloadException {
        if (payload != null && 1 + payload.encode().length > LinkWire.MAX_FRAME) {
            throw new PayloadException("payload: too big for the link");
        }
        latest = payload;
        published = true;
        for (var conn : conns) {
            if (urgent) {
                conn.urgent.set(true);
            }
            conn.wake();
        }
    }

    /** The scripts paired phones see; {@code null} for none. */
    public void publishScripts(ScriptList list) throws PayloadException {
        byte[] frame = LinkWire.frame(LinkWire.SCRIPTS, (list == null ? new ScriptList(List.of()) : list).encode());
        if (frame.length > LinkWire.MAX_FRAME) {
            throw new PayloadException("scripts: too big for the link");
        }
        scripts = frame;
        broadcast(frame);
    }

    public void publishName(String pcName) {
        name = LinkWire.frame(LinkWire.NAME, PcName.encode(pcName));
        broadcast(name);
    }

    /** The addresses paired phones can reach this computer at; throws when a pairing link could not carry them. */
    public void publishAddresses(List<String> list) {
        addresses = LinkWire.frame(LinkWire.ADDRESSES, PairingLink.encodeAddresses(list));
        broadcast(addresses);
    }

    /** Opens pairing for 10 minutes, in place of any earlier offer. */
    public synchronized PairingLink offerPairing(List<String> reachAt) {
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        offer = new PairingLink(keys.publicKey(), secret, reachAt, (clock.getAsLong() + PAIRING_MS) / 1000);
        return offer;
    }

    public synchronized void cancelPairing() {
        offer = null;
    }

    public synchronized boolean pairingOpen() {
        return offer != null && !offer.expired(clock.getAsLong());
    }

    /** Asks before a new phone is paired; with none, no phone can pair. */
    public void setPairApproval(PairApproval approval) {
        this.approval = approval;
    }

    public void setOrderSink(Consumer<NumberedOrder> sink) {
        this.orderSink = sink;
    }

    /** Answers slot asks: the ask's bytes in, the answer's out, or {@code null} for none. */
    public void slots(Function<byte[], byte[]> source) {
        this.slots = source;
    }

    public void setScriptGate(ScriptGate gate) {
        this.gate = gate;
    }

    /** The flags the phone with this key last sent, 0 when it has not. */
    public int knows(byte[] phoneKey) {
        return knows.getOrDefault(Primitives.toHex(phoneKey), 0);
    }

    /** Marks a paired phone lost; its open connections are told so and cut. */
    public void markLost(String id) throws IOException {
        var device = byId(id);
        try {
            registry.markLost(id, clock.getAsLong());
        } finally {
            for (var conn : of(device)) {
                conn.outbox.offer(REVOKED);
            }
        }
    }

    /** Unpairs a phone and cuts its connections; returns whether it was paired. */
    public boolean revoke(String id) throws IOException {
        var device = byId(id);
        try {
            return registry.revoke(id) != null;
        } finally {
            for (var conn : of(device)) {
                conn.close();
            }
        }
    }

    private DeviceRegistry.Device byId(String id) {
        for (var device : registry.list()) {
            if (device.id.equals(id)) {
                return device;
            }
        }
        return null;
    }

    private List<Conn> of(DeviceRegistry.Device device) {
        var out = new ArrayList<Conn>();
        for (var conn : conns) {
            if (device != null && conn.device != null && Primitives.equal(conn.device.key, device.key)) {
                out.add(conn);
            }
        }
        return out;
    }

    public void close() {
        closed = true;
        for (var socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        for (var conn : conns) {
            conn.close();
        }
    }

    /** One connection and what its phone asked for. */
    private static final class Conn {
        final Channel channel;
        final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
        final SendPace pace = new SendPace();
        final SlotAsk.Gate slotGate = new SlotAsk.Gate();
        volatile LinkWire.Session session;
        volatile DeviceRegistry.Device device;
        final AtomicBoolean urgent = new AtomicBoolean();
        volatile boolean live;
        volatile boolean saver;
        volatile boolean screenOff;
        volatile boolean metered;
        /** The last DATA frame made, and what from; the sender's own. */
        LinkPayload madeFrom;
        int madeFor;
        byte[] made;

        Conn(Channel channel) {
            this.channel = channel;
        }

        void wake() {
            outbox.offer(WAKE);
        }

        void close() {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    public enum PairDecision { ALLOW, BLOCK, NO_ANSWER }

    /** Asks the person at this computer whether a new phone may pair. */
    @FunctionalInterface
    public interface PairApproval {
        PairDecision decide(String phoneName, long atMillis) throws InterruptedException;
    }

    /** Decides what a paired phone asks of the scripts. */
    public interface ScriptGate {
        default ScriptControl.Result apply(StaticKeys device, DeviceRegistry.Device phone, byte[] request) {
            return apply(device, phone, request, false);
        }

        ScriptControl.Result apply(StaticKeys device, DeviceRegistry.Device phone, byte[] request, boolean relayed);

        ScriptEdit.Answer phoneEdit(StaticKeys device, DeviceRegistry.Device phone, byte[] payload, boolean relayed);
    }

    /** Told what happens on the link. */
    public interface Listener {
        void paired(DeviceRegistry.Device d);

        void lostPhoneTold(String name);

        void pairRefused(String name, long atMillis, PairDecision decision);

        void connectionsChanged(int count);
    }
}
