package usagemonitor.desktop.link;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import usagemonitor.core.link.RelayBox;
import usagemonitor.core.link.RelayProtocol;
import usagemonitor.core.link.RelayScripts;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.StaticKeys;

/**
 * The relay: splices a phone to a listed computer when the two cannot reach each other directly, and holds
 * sealed mailboxes for those computers. Only computers whose ids are on the list may host.
 */
public final class RelayServer implements Closeable {

    /** Cap on connections held open at once. */
    public static final int MAX_CONNECTIONS = 64;
    /** The most phones that may wait on or pipe to one host at once. */
    public static final int MAX_PHONES_PER_HOST = 8;
    /** Time allowed for a connection's opening exchange. */
    public static final int HANDSHAKE_TIMEOUT_MS = 10_000;
    /** How long a host's connection may stay silent before it is dropped. */
    public static final int HOST_IDLE_MS = 150_000;
    /** How long a pipe may stay idle before it is dropped. */
    public static final int PIPE_IDLE_MS = 200_000;
    /** How long a phone waits for its host to dial back. */
    public static final int DIAL_BACK_MS = 10_000;
    /** How long a mailbox connection may stay idle. */
    public static final int BOX_IDLE_MS = 10_000;

    /** Room name to the computer id allowed to host in that room. */
    private final Map<String, byte[]> allowed = new ConcurrentHashMap<>();
    private final SecureRandom random;
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicInteger pipes = new AtomicInteger();
    private final int hostIdleMs;
    volatile int dialBackMs = DIAL_BACK_MS;
    private final boolean pipeOn;
    private final RelayMailboxes boxes;
    private final RelayLimits limits;
    private ServerSocket listener;
    private volatile boolean running;

    /** A relay with pipes and its own mailboxes. */
    public RelayServer(List<byte[]> computerIds, SecureRandom random) {
        this(computerIds, random, HOST_IDLE_MS);
    }

    /** Takes the host idle time, so tests need not wait out the default. */
    RelayServer(List<byte[]> computerIds, SecureRandom random, int hostIdleMs) {
        this(computerIds, random, hostIdleMs, true,
                new RelayMailboxes(RelayMailboxes.DEFAULT_TTL_MS, System::currentTimeMillis));
    }

    /** Mailboxes supplied by the caller; pipes may be turned off. */
    public RelayServer(List<byte[]> computerIds, SecureRandom random,
            boolean allowPipes, RelayMailboxes sharedBoxes) {
        this(computerIds, random, HOST_IDLE_MS, allowPipes, sharedBoxes);
    }

    /** Supplied mailboxes with default limits. */

    RelayServer(List<byte[]> computerIds, SecureRandom random, int hostIdleMs,
            boolean allowPipes, RelayMailboxes sharedBoxes) {
        this(computerIds, random, hostIdleMs, allowPipes, sharedBoxes,
                new RelayLimits(RelayLimits.Config.SHARED_ONLY, System::currentTimeMillis));
    }

    /**
     * Caller-supplied mailboxes and limits, with the default host idle time.
     */
    public RelayServer(List<byte[]> computerIds, SecureRandom random,
            boolean allowPipes, RelayMailboxes sharedBoxes, RelayLimits sharedLimits) {
        this(computerIds, random, HOST_IDLE_MS, allowPipes, sharedBoxes, sharedLimits);
    }

    /** Shared limits exist for deployments that combine relay listeners. */
    RelayServer(List<byte[]> computerIds, SecureRandom random, int hostIdleMs,
            boolean allowPipes, RelayMailboxes sharedBoxes, RelayLimits sharedLimits) {
        this.limits = sharedLimits;
        this.pipeOn = allowPipes;
        this.boxes = sharedBoxes;
        if (computerIds.isEmpty()) {
            throw new IllegalArgumentException("no computers may host");
        }
        for (byte[] id : computerIds) {
            // Cloned, so later changes to the caller's arrays do not change who may host.
            allowed.put(hex(RelayProtocol.room(id)), id.clone());
        }
        this.random = random;
        this.hostIdleMs = hostIdleMs;
    }

    /**
     * Binding to port 0 lets the system choose, so the bound port is returned rather than the one
     * asked for; a null address binds every local address, and the backlog is 32.
     */
    public synchronized int start(InetAddress address, int port) throws IOException {
        if (running) {
            throw new IllegalStateException("already running");
        }
        ServerSocket listenerSocket = new ServerSocket();
        listenerSocket.setReuseAddress(true);
        listenerSocket.bind(address == null
                ? new InetSocketAddress(port)
                : new InetSocketAddress(address, port), 32);
        this.listener = listenerSocket;
        this.running = true;
        // The loop is handed this socket, not the field, so a later start after close cannot swap
        // the socket under a running loop.
        Thread.ofVirtual().name("relay-accept").uncaughtExceptionHandler(QUIET)
                .start(() -> acceptLoop(listenerSocket));
        return listenerSocket.getLocalPort();
    }

    @Override
    public synchronized void close() {
        // Cleared first so the accept loop and host loops stop instead of taking new work while
        // sockets are being closed.
        running = false;
        if (listener != null) {
            try { listener.close(); } catch (IOException ignored) { }
        }
        // Closing every open socket makes each blocked handler's read fail, and its own finally
        // then releases the socket.
        for (Socket socket : open) {
            closeQuietly(socket);
        }
    }

    /** The computers currently hosting on this relay. */
    public int hostCount() {
        return hosts.size();
    }

    /** Phones waiting for their host to dial back. */
    int waiting() {
        return pending.size();
    }

    /** The pipes open on this relay. */
    public int pipeCount() {
        return pipes.get();
    }

    // Threads:

    /**
     * Ends a relay thread silently when something it did not catch escapes.
     */
    static final Thread.UncaughtExceptionHandler QUIET = (thread, error) -> { };

    void acceptLoop(ServerSocket serverSocket) {
        while (running && !serverSocket.isClosed()) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException error) {
                // A failed accept on a live listener is retried only when LinkServer.pause()
                // returns true; otherwise the loop ends.
                if (serverSocket.isClosed() || !LinkServer.pause()) {
                    return;
                }
                continue;
            }
            try {
                // Checked per address before any thread starts, so a refused connection costs no
                // thread and is never added to the open set.
                if (!limits.open(socket.getInetAddress())) {
                    closeQuietly(socket);
                    continue;
                }
                open.add(socket);
                Thread.ofVirtual().name("relay-conn").uncaughtExceptionHandler(QUIET)
                        .start(() -> handle(socket));
            } catch (RuntimeException refused) {
                // If the thread cannot start, the socket was already counted as open, so it has to
                // be released here, not just closed.
                release(socket);
            }
        }
    }

    /**
     * One connection, whoever opened it: the magic and the byte after it name the role the other end is asking for.
     */
    private void handle(Socket socket) {
        boolean pipeUp = false;
        try {
            // Set before the first read, so a peer that sends nothing holds its slot for at most
            // ten seconds.
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            final var input = new BufferedInputStream(socket.getInputStream());
            final byte[] magic = RelayProtocol.readExactly(input, RelayProtocol.MAGIC.length + 1);
            // Mailbox roles are checked before pipe roles, so mailboxes keep working on a relay
            // whose pipes are off.
            if (Arrays.equals(Arrays.copyOf(magic, RelayBox.MAGIC.length), RelayBox.MAGIC)) {
                switch (magic[RelayBox.MAGIC.length]) {
                    case RelayScripts.ROLE_ASK -> boxAsk(socket, input);
                    case RelayBox.ROLE_GET -> boxGet(socket, input);
                    case RelayBox.ROLE_HOST -> boxHost(socket, input);
                    case RelayBox.ROLE_PROVEN -> boxProven(socket, input);
                    default -> { }
                }
                return;
            }
            // With pipes off, every pipe role is dropped the same way as an unknown magic.
            if (!pipeOn || !Arrays.equals(Arrays.copyOf(magic, RelayProtocol.MAGIC.length), RelayProtocol.MAGIC)) {
                return;
            }
            switch (magic[RelayProtocol.MAGIC.length]) {
                case RelayProtocol.ROLE_HOST -> host(socket, input);
                case RelayProtocol.ROLE_PHONE -> phone(socket, input);
                case RelayProtocol.ROLE_ACCEPT -> pipeUp = accept(socket, input);
                default -> { }
            }
        } catch (IOException | RuntimeException whatever) {
            // A handshake that goes wrong ends that handshake, and no handshake touches anyone else.
        } finally {
            // A dial-back that was matched now belongs to the waiting phone thread, which pipes
            // and releases it; releasing it here would cut the pipe.
            if (!pipeUp) {
                release(socket);
            }
        }
    }

    /**
     * Whoever knows the box id may fetch it, so a GET carries the id and nothing else, and this answers with what it holds.
     */
    private void boxGet(Socket socket, InputStream input) throws IOException {
        final byte[] id = RelayProtocol.readExactly(input, 32);
        // The rate limit is spent before the lookup, so a slowed caller learns nothing about
        // whether the box exists.
        final var result = limits.take(socket.getInetAddress()) ? boxes.get(id) : RelayMailboxes.Get.SLOWED;
        answer(socket.getOutputStream(), result);
    }

    /**
     * Hands out a box only to someone who proves the key the box was left for, over a fresh challenge.
     */
    private void boxProven(Socket socket, InputStream input) throws IOException {
        final byte[] boxId = RelayProtocol.readExactly(input, RelayBox.ID_LEN);
        final var out = socket.getOutputStream();
        if (!limits.take(socket.getInetAddress())) {
            answer(out, RelayMailboxes.Get.SLOWED);
            return;
        }
        final byte[] answerKey = boxes.answerKey(boxId);
        // An unknown box is answered before any key is made, so empty lookups cost no key
        // agreement.
        if (answerKey == null) {
            answer(out, RelayMailboxes.Get.EMPTY);
            return;
        }
        // A fresh key pair and nonce on every fetch tie the proof to this connection, so a proof
        // seen on one connection does not check on another.
        final var keys = StaticKeys.generate(random);
        final byte[] serverPublic = keys.publicKey();
        final byte[] challenge = new byte[1 + serverPublic.length + RelayBox.CHALLENGE_LEN];
        challenge[0] = RelayBox.CHALLENGE;
        System.arraycopy(serverPublic, 0, challenge, 1, serverPublic.length);
        final var challengeNonce = new byte[RelayBox.CHALLENGE_LEN];
        random.nextBytes(challengeNonce);
        System.arraycopy(challengeNonce, 0, challenge, 1 + serverPublic.length, challengeNonce.length);
        out.write(challenge);
        out.flush();
        final byte[] clientProof = RelayProtocol.readExactly(input, 32);
        final byte[] serverPrivate = keys.privateKey();
        final byte[] shared;
        try {
            shared = Primitives.x25519(serverPrivate, answerKey);
        } catch (NoiseException ended) {
            return;
        } finally {
            Arrays.fill(serverPrivate, (byte) 0);
        }
        final boolean proved = Primitives.equal(
                RelayBox.fetchProof(shared, challengeNonce, serverPublic, answerKey), clientProof);
        Arrays.fill(shared, (byte) 0);
        // A failed proof gets no answer byte; the connection just closes.
        if (proved) {
            answer(out, boxes.getProven(boxId));
        }
    }

    /**
     * GET and PROVEN answer in one shape: the answer byte, then the body when there is one.
     */
    private static void answer(OutputStream output, RelayMailboxes.Get result) throws IOException {
        if (result.copy() == null) {
            output.write(result.slow() ? RelayBox.SLOW : RelayBox.EMPTY);
        } else {
            final byte[] copy = result.copy();
            final byte[] reply = new byte[3 + copy.length];
            reply[0] = RelayBox.BLOB;
            // The body length goes big-endian in two bytes: a 300-byte body is sent as 0x01, 0x2C.
            reply[1] = (byte) (copy.length >>> 8);
            reply[2] = (byte) copy.length;
            System.arraycopy(copy, 0, reply, 3, copy.length);
            output.write(reply);
        }
        output.flush();
    }

    /**
     * Leaves a sealed request for a box and answers whether it was kept.
     */
    private void boxAsk(Socket socket, InputStream input) throws IOException {
        final byte[] id = RelayProtocol.readExactly(input, 32);
        // The whole request is read before the rate check, so a slowed caller's bytes are already
        // consumed when SLOW is written.
        final byte[] sealed = RelayProtocol.readExactly(input, RelayScripts.REQUEST_SEALED);
        final var out = socket.getOutputStream();
        if (!limits.take(socket.getInetAddress())) {
            out.write(RelayBox.SLOW);
            out.flush();
            return;
        }
        final int answer = switch (boxes.requests.ask(id, sealed)) {
            case KEPT -> RelayBox.KEPT;
            case SLOW -> RelayBox.SLOW;
            case CLOSED -> RelayScripts.CLOSED;
            case TOO_BIG -> RelayBox.TOO_BIG;
        };
        out.write(answer);
        out.flush();
    }

    /**
     * A proven computer's mailbox connection: it takes waiting requests and deposits sealed boxes.
     */
    private void boxHost(Socket socket, InputStream input) throws IOException {
        final String room = prove(socket, input, RelayProtocol.readExactly(input, 32));
        if (room == null) {
            return;
        }
        final var out = socket.getOutputStream();
        out.write(RelayBox.HOST_OK); // proven: from here the stream is takes and deposits
        out.flush();
        // Set only after the proof, so the handshake timeout covers the challenge and BOX_IDLE_MS
        // covers each operation after it.
        socket.setSoTimeout(BOX_IDLE_MS);
        while (running) {
            // A closed stream reads as -1, which matches no op and ends the loop.
            final int op = input.read();
            if (op == RelayScripts.TAKE) {
                if (!takeRequests(input, out, room)) {
                    return;
                }
                continue;
            }
            if (op != RelayBox.PUT && op != RelayBox.PUT_PROVEN) {
                return;
            }
            final byte[] boxId = RelayProtocol.readExactly(input, RelayBox.ID_LEN);
            final byte[] lengthBytes = RelayProtocol.readExactly(input, 2);
            // Unsigned big-endian, 0 to 65535: bytes 0x01, 0x00 give 256.
            final int length = ((lengthBytes[0] & 0xff) << 8) | (lengthBytes[1] & 0xff);
            // A length past the maximum is a stream the deposits cannot parse any more, so the connection ends with an answer rather than a reset.
            if (length == 0 || length > boxes.maxSealed) {
                out.write(RelayBox.TOO_BIG);
                out.flush();
                return;
            }
            final byte[] sealed = RelayProtocol.readExactly(input, length);
            final var result = op == RelayBox.PUT
                    ? boxes.put(room, boxId, sealed)
                    : boxes.putProven(room, boxId, sealed);
            final int answer = switch (result) {
                case KEPT -> RelayBox.KEPT;
                case SLOW -> RelayBox.SLOW;
                case FULL -> RelayBox.FULL;
                case TOO_BIG -> RelayBox.TOO_BIG;
            };
            out.write(answer);
            out.flush();
            // A deposit whose length drifted has put the stream somewhere a header cannot be read from.
            if (result == RelayMailboxes.Put.TOO_BIG) {
                return;
            }
        }
    }

    /**
     * One take: the host names up to eight box ids and gets back the sealed requests waiting for them.
     */
    private boolean takeRequests(InputStream input, OutputStream output, String room)
            throws IOException {
        final int count = input.read();
        // -1 means the stream ended; counts above MAX_TAKE are refused before any id is read.
        if (count < 0 || count > RelayScripts.MAX_TAKE) {
            return false;
        }
        final var asked = new ArrayList<byte[]>();
        for (int i = 0; i < count; i++) {
            asked.add(RelayProtocol.readExactly(input, 32));
        }
        final List<RelayRequests.Taken> taken = boxes.requests.take(room, asked);
        // Each entry takes 288 bytes, the 32-byte box id and then the sealed request, so two
        // requests give a reply of 1 + 576 = 577 bytes.
        final var reply = new byte[1 + taken.size() * 288];
        reply[0] = (byte) taken.size();
        int at = 1;
        for (var e : taken) {
            System.arraycopy(e.boxId(), 0, reply, at, 32);
            System.arraycopy(e.sealed(), 0, reply, at + 32, RelayScripts.REQUEST_SEALED);
            at += 288;
        }
        output.write(reply);
        output.flush();
        return true;
    }

    /**
     * Challenges a claimed computer id with a fresh key and nonce; returns its room name only if the proof checks.
     */
    private String prove(Socket socket, InputStream input, byte[] computerId) throws IOException {
        final String name = hex(RelayProtocol.room(computerId));
        final var expected = allowed.get(name);
        // The room is only a lookup key; the claimed id must match the listed id in full.
        if (expected == null || !Primitives.equal(expected, computerId)) {
            return null;
        }
        final var keys = StaticKeys.generate(random);
        final var nonce = new byte[RelayProtocol.CHALLENGE_LEN];
        random.nextBytes(nonce);
        final var out = socket.getOutputStream();
        final byte[] publicKey = keys.publicKey();
        final byte[] challenge = new byte[publicKey.length + nonce.length];
        System.arraycopy(publicKey, 0, challenge, 0, publicKey.length);
        System.arraycopy(nonce, 0, challenge, publicKey.length, nonce.length);
        out.write(challenge);
        out.flush();
        final byte[] proof = RelayProtocol.readExactly(input, 32);
        final byte[] sharedSecret;
        try {
            final byte[] privateKey = keys.privateKey();
            sharedSecret = Primitives.x25519(privateKey, computerId);
            // The private key is zeroed as soon as the shared secret exists.
            Arrays.fill(privateKey, (byte) 0);
        } catch (NoiseException doesNotLookLikeAKey) {
            return null;
        }
        final boolean ok = Primitives.equal(
                RelayProtocol.proof(sharedSecret, nonce, publicKey, computerId), proof);
        Arrays.fill(sharedSecret, (byte) 0);
        return ok ? name : null;
    }

    /** The boxes the mailboxes hold. */
    public int boxCount() {
        return boxes.size();
    }

    // ---------------------------------------------------------------- host

    /**
     * Acknowledges, registers the host, then answers its keepalives until it goes quiet or away.
     */
    private void host(Socket socket, InputStream input) throws IOException {
        final String room = prove(socket, input, RelayProtocol.readExactly(input, 32));
        if (room == null) {
            return;
        }
        final var out = socket.getOutputStream();
        final var registration = new Host(room, socket, out);
        registration.send(new byte[] { RelayProtocol.HOST_OK });
        // The host is listed only after HOST_OK is written, so no phone signal can reach it before
        // its acknowledgement.
        final Host previous = hosts.put(room, registration);
        if (previous != null) {
            // Closing the old socket makes its thread's read fail; that thread's finally removes
            // only its own entry, so this new one stays.
            closeQuietly(previous.socket); // a host rebuilt after a drop
        }
        socket.setSoTimeout(hostIdleMs);
        try {
            while (running) {
                // Anything but a keepalive ends the host, including -1 when the stream closes.
                if (input.read() != RelayProtocol.KEEPALIVE) {
                    return; // the host's end went away
                }
                registration.send(new byte[] { RelayProtocol.KEEPALIVE }); // keepalive
            }
        } catch (SocketTimeoutException darkLink) {
            // A host that has gone quiet for this long looks the same as a dead one and is cut off like one.
        } finally {
            // Forgotten only if the table still holds this host, not a rebuild that already replaced it.
            hosts.remove(room, registration);
        }
    }

    private final class Host {
        final String room;
        final Socket socket;
        final OutputStream out;
        final AtomicInteger phones = new AtomicInteger();

        Host(String room, Socket socket, OutputStream out) {
            this.room = room;
            this.socket = socket;
            this.out = out;
        }

        /**
         * Synchronized because the keepalive echo and phone threads sending NEW_PHONE write to the
         * same stream, and interleaved writes would garble both.
         */
        synchronized void send(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }
    }

    // ---------------------------------------------------------------- phone

    /**
     * The phone names the host's room and waits, holding its own socket, until the host dials back with the token and the relay can splice the two.
     */
    private void phone(Socket socket, InputStream input) throws IOException {
        final String room = hex(RelayProtocol.readExactly(input, 32));
        final Host host = hosts.get(room);
        if (host == null) {
            // Closing without a word is what anything unknown looks like.
            return;
        }
        // Counted before the check and undone on overflow; this return comes before the try, so
        // the finally does not count it down a second time.
        if (host.phones.incrementAndGet() > MAX_PHONES_PER_HOST) {
            host.phones.decrementAndGet();
            return;
        }
        final var token = new byte[RelayProtocol.TOKEN_LEN];
        random.nextBytes(token);
        final String tokenName = hex(token);

        final var slot = new Pending(host);
        Socket dialedBack = null;
        try {
            // Registered inside the try, so the finally removes the token on every path out.
            pending.put(tokenName, slot);
            final byte[] ask = new byte[1 + token.length];
            ask[0] = RelayProtocol.NEW_PHONE;
            System.arraycopy(token, 0, ask, 1, token.length);
            try {
                host.send(ask);
            } catch (IOException gone) {
                // A host that will not take the signal is one whose socket is already dead.
                closeQuietly(host.socket);
                return;
            }
            try {
                // dialBackMs is volatile and package-visible so tests can shorten the wait.
                dialedBack = slot.accepted.get(dialBackMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException noSignal) {
                return;
            }
            // Returns only after both directions have stopped.
            pipe(socket, input, dialedBack);
        } finally {
            pending.remove(tokenName);
            // complete(null) claims the slot so a late dial-back sees a finished slot and is closed, and a slot that has ended is never left holding a socket nobody will close: getNow below takes it, on whichever side ran out of time first.
            if (!slot.accepted.complete(null)) {
                dialedBack = slot.accepted.getNow(null);
            }
            if (dialedBack != null) {
                release(dialedBack);
            }
            host.phones.decrementAndGet();
        }
    }

    /** The host's dial-back, matched by token; a token that matches nothing is closed without a word. */

    boolean accept(Socket socket, InputStream input) throws IOException {
        // Removing the slot makes each token good for one dial-back only.
        final String token = hex(RelayProtocol.readExactly(input, RelayProtocol.TOKEN_LEN));
        final var slot = pending.remove(token);
        // A dial-back with anything after the token is refused like every other refusal: quietly.
        if (slot == null || input.available() > 0) {
            return false;
        }
        // False when the phone already claimed the slot with null after timing out; this socket is
        // then released by the caller.
        return slot.accepted.complete(socket);
    }

    /**
     * Copies until either side ends; either socket closing brings both directions down together.
     */
    private void pipe(Socket phone, InputStream fromPhone, Socket host) throws IOException {
        // Counts each splice from start to finish; pipeCount reports it.
        pipes.incrementAndGet();
        try {
            phone.setSoTimeout(PIPE_IDLE_MS);
            host.setSoTimeout(PIPE_IDLE_MS);
            host.setTcpNoDelay(true);
            final InputStream fromHost = host.getInputStream();
            final OutputStream toPhone = phone.getOutputStream();
            final OutputStream toHost = host.getOutputStream();
            final Thread direction = Thread.ofVirtual().name("relay-pipe").uncaughtExceptionHandler(QUIET)
                    .start(() -> copy(fromHost, toPhone, phone, host));
            // This thread carries phone to host while the other carries host to phone; whichever
            // stops first closes both sockets, which unblocks the other.
            copy(fromPhone, toHost, phone, host);
            // The join keeps the pipe counted until both directions are done.
            try { direction.join(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        } finally {
            pipes.decrementAndGet();
        }
    }

    /**
     * Each chunk is flushed as it arrives, so nothing waits in a buffer.
     */
    private static void copy(InputStream from, OutputStream to, Socket a, Socket b) {
        final var buffer = new byte[8192];
        try {
            int n;
            while ((n = from.read(buffer)) >= 0) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException | RuntimeException gone) {
            // This end closing is the other direction's signal to stop, so an exception here is not an error to report.
        } finally {
            closeQuietly(a);
            closeQuietly(b);
        }
    }

    // ---------------------------------------------------------------- housekeeping

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * One phone's wait: the phone thread completes it with null to give up, and the dial-back
     * completes it with its socket.
     */
    private static final class Pending {
        final Host host;
        final CompletableFuture<Socket> accepted = new CompletableFuture<>();

        Pending(Host host) {
            this.host = host;
        }
    }

    private void release(Socket socket) {
        // The closed count follows the open count exactly, so each socket is counted out once however often it is released.
        if (open.remove(socket)) {
            limits.closed(socket.getInetAddress());
        }
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket socket) {
        try { socket.close(); } catch (IOException ignored) { }
    }

    /**
     * Lines beginning '#' are comments and blanks are ignored.
     */
    public static List<byte[]> parseHosts(List<String> lines) {
        final var ids = new ArrayList<byte[]>();
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final byte[] id = relayId(line);
            if (id == null) {
                // The message counts lines from one, including blank and comment lines.
                throw new IllegalArgumentException("line " + (i + 1) + " is not a relay ID");
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * How a relay id is written: unpadded URL-safe base64.
     */
    public static String relayIdText(byte[] id) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
    }

    /**
     * Null unless this is exactly one relay id; the shape is checked before anything decodes it.
     */
    static byte[] relayId(String text) {
        // 32 bytes are 256 bits, which take 43 unpadded base64 characters at six bits each.
        if (!text.matches("[A-Za-z0-9_-]{43}")) {
            return null;
        }
        final byte[] bytes = Base64.getUrlDecoder().decode(text);
        return bytes.length == 32 ? bytes : null;
    }
}
