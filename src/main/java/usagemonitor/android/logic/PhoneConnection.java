package usagemonitor.android.logic;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;
import java.util.function.Supplier;

import usagemonitor.core.SteadyClock;
import usagemonitor.core.link.Channel;
import usagemonitor.core.link.LinkClient;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.RefreshGate;
import usagemonitor.core.link.RelayBox;
import usagemonitor.core.link.RelayProtocol;
import usagemonitor.core.link.RelayScripts;
import usagemonitor.core.link.SlotAsk;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.NumberedOrder;
import usagemonitor.core.payload.PayloadException;
import usagemonitor.core.scripts.ScriptControl;
import usagemonitor.core.scripts.ScriptEdit;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.core.scripts.ScriptSpec;

/**
 * Keeps this phone's session with the desktop app, reopening it when it
 * drops and falling back to the relay box when none of its numbers answers.
 * Every event is delivered to a {@link Listener}.
 *
 * <p>This touches no Android API, the platform parts handed in as
 * {@link Opener}, {@link BluetoothOpener} and {@link Listener}.
 */
public final class PhoneConnection implements Runnable {

    /** This connection's clock, the system one for real use, a manual one for the tests. */
    interface Clock {
        /** The current moment on the monotonic clock the timings are read on. */
        long now();
        /** Idle until this moment or until somebody wakes the monitor. */
        void waitUntil(Object monitor, long deadline) throws InterruptedException;
        /** Let a waiting loop notice it should look again. */
        void wake(Object monitor);
    }

    /** How a number is dialed over a socket. */
    public interface Opener {
        /** Open a socket to the host and port. */
        Socket open(String host, int port, int connectTimeoutMs) throws IOException;
    }

    /**
     * Opens the paired computer's byte channel over Bluetooth, supplied only
     * where the platform can.
     */
    public interface BluetoothOpener {
        /** Open the paired computer from its Bluetooth address. */
        Channel open(String bluetoothAddress) throws IOException;
    }

    /** Everything the connection tells whatever shows it, callbacks off its own thread. */
    public interface Listener {
        /** The reported status. */
        void state(PhoneView.Conn status);

        /** A reading to cache. */
        void data(LinkPayload file);

        /** The number that carried the current link, null when down. */
        default void route(String address) {}

        /** The PC's script table. */
        default void scripts(ScriptList scripts) {}

        /** One script's outcome. */
        default void scriptDone(int index, ScriptControl.Result result) {}

        /** A script edit's outcome. */
        default void scriptEdited(ScriptEdit.Answer outcome) {}

        /** The desktop's current numbers. */
        default void addresses(List<String> numbers) {}

        /** The desktop's name. */
        default void pcName(String name) {}

        /** A slot answer for a script. */
        default void slot(int script, byte[] slot) {}

        /** The desktop dropped this phone, so it stops for good. */
        default void revoked() {}

        /** Whether the PC takes script controls over the relay, as its latest posted table says. */
        default void relayScripts(boolean allowed) {}

        /** Nothing was reached for the give-up stretch, and the connection stopped. */
        default void gaveUp() {}
        /** Whether the connection may stop after that stretch. */
        default boolean mayGiveUp() { return true; }
    }

    /** How long a socket connect waits. */
    public static final int CONNECT_TIMEOUT_MS = 5_000;
    /** How long a read waits during the handshake. */
    public static final int HANDSHAKE_TIMEOUT_MS = 10_000;
    /** How long between pings on an open connection. */
    public static final long PING_MS = 60_000L;
    /** How long a read waits on an open connection. */
    public static final int READ_TIMEOUT_MS = 150_000;

    /** The retry after a connection that had been steady. */
    public static final long QUICK_RETRY_MS = 1_000L;
    /** How long a connection must have delivered to count as steady. */
    public static final long STEADY_MS = 30_000L;
    /** How long after the numbers last worked before the relay box is read. */
    public static final long FALLBACK_MS = 20_000L;
    /** How long with nothing reached before giving up. */
    public static final long GIVE_UP_MS = 600_000L;
    /** How often the relay box is read while it is the route. */
    public static final long BOX_POLL_MS = 60_000L;
    /** The quicker poll while the PC was recently asked over the relay. */
    public static final long ASK_POLL_MS = 15_000L;

    /** The production timings. */
    static final Timing REAL = new Timing(QUICK_RETRY_MS, STEADY_MS, FALLBACK_MS, BOX_POLL_MS,
            5_000L, 15_000L);

    /**
     * One steady clock shared by every connection.
     */
    private static final SteadyClock STEADY = SteadyClock.system();

    /** The real clock, waiting on the monitor until the deadline. */
    static final Clock SYSTEM = new Clock() {
        @Override
        public long now() {
            return STEADY.getAsLong();
        }

        @Override
        public void waitUntil(Object monitor, long deadline) throws InterruptedException {
            // Long.MAX_VALUE means no deadline at all.
            if (deadline == Long.MAX_VALUE) {
                // A deadline of Long.MAX_VALUE waits until notified, so only wake() ends it.
                monitor.wait();
                return;
            }
            long left = deadline - now();
            if (left > 0L) {
                // A deadline already passed returns without waiting. The callers loop and check
                // again.
                monitor.wait(left);
            }
        }

        @Override
        public void wake(Object monitor) {
            monitor.notifyAll();
        }
    };

    /**
     * The next wait after a session that delivered: a quick retry once it had
     * been steady, the backoff otherwise.
     */
    static long afterNumbers(long liveFor, Backoff backoff) {
        return afterNumbers(liveFor, backoff, REAL);
    }

    static long afterNumbers(long liveFor, Backoff backoff, Timing timing) {
        // The bound is inclusive: liveFor equal to steadyMs counts as steady.
        if (liveFor >= timing.steadyMs()) {
            backoff.reset();
            return timing.quickRetryMs();
        }
        return backoff.nextDelay();
    }

  
    private final StaticKeys phone;
    private final byte[] desktopKey;
    private final Supplier<List<String>> addresses;
    private final Opener opener;
    private final BluetoothOpener bluetooth;
    private final Listener listener;
    private final Backoff backoff;
    private final SecureRandom random;
    private final long pingMs;
    private final int readTimeoutMs;
    private volatile boolean stopped;
    private volatile Channel current;
    private volatile LinkClient live;
    private volatile boolean liveUpdates;
    private volatile boolean dataSaver;
    /** Whether the screen is off. */
    private volatile boolean screenOff;
    private volatile boolean metered;
    private volatile Thread runner;
    /** When deliveries started in the session in hand. */
    private long liveSince;
    /** How long the last session delivered, what the next wait is chosen by. */
    private long liveForMs;
    /** The newest reading time held, never taking one already seen over again. */
    private volatile long newestAt = Long.MIN_VALUE;
    /** The mailbox the current script table was read from, null when not from one. */
    private volatile String scriptsRoute;
    /** The table time behind it, never taking an older one over a newer one. */
    private volatile long scriptsAt = Long.MIN_VALUE;
    /** When the PC last answered a control over the relay, far back to start with. */
    private volatile long askedAt = Long.MIN_VALUE / 2;
    /**
     * Guarded by pace. refresh() sets it and pause() clears it.
     */
    private boolean lookNow;
    private final RefreshGate refreshes = new RefreshGate();
    private final Object pace = new Object();
    /** When to give up, changeable by a test. */
    private volatile long giveUpMs = GIVE_UP_MS;
    private volatile Timing timing = REAL;
    private volatile Clock clock = SYSTEM;
    /** Holds the shown status so brief changes are not reported. */
    private volatile StableStatus status = new StableStatus();
    /** Guards telling the listener, so the loop and the flusher never mix. */
    private final Object emit = new Object();
    /** What the flusher sleeps on so held states are told on time. */
    private final Object flushWake = new Object();

    /**
     * @param phone this phone's keys
     * @param desktopKey the desktop's public key
     * @param addresses the desktop's numbers, in the order to try
     * @param opener how each number is dialed
     * @param listener where data, status and the route are delivered
     * @param backoff the wait between attempts
     */
    public PhoneConnection(StaticKeys phone, byte[] desktopKey, Supplier<List<String>> addresses,
                   Opener opener, Listener listener, Backoff backoff,
                   SecureRandom random) {
        this(phone, desktopKey, addresses, opener, null, listener, backoff, random);
    }

    /** As above, with a way to dial a paired Bluetooth computer. */
    public PhoneConnection(StaticKeys phone, byte[] desktopKey, Supplier<List<String>> addresses,
                   Opener opener, BluetoothOpener bluetooth, Listener listener,
                   Backoff backoff, SecureRandom random) {
        this(phone, desktopKey, addresses, opener, bluetooth, listener, backoff, random,
                PING_MS, READ_TIMEOUT_MS);
    }

    /** As above with the ping and read timings chosen, for a test that cannot wait a minute. */
    PhoneConnection(StaticKeys phone, byte[] desktopKey, Supplier<List<String>> addresses,
                   Opener opener, BluetoothOpener bluetooth, Listener listener,
                   Backoff backoff, SecureRandom random, long pingMs, int readTimeoutMs) {
        this.phone = phone;
        // The key is cloned so later changes to the caller's array do not reach this connection.
        this.desktopKey = desktopKey.clone();
        this.addresses = addresses;
        this.opener = opener;
        this.bluetooth = bluetooth;
        this.listener = listener;
        this.backoff = backoff;
        this.random = random;
        this.pingMs = pingMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public void run() {
        // The runner is kept so stop() can interrupt it. The status holder is rebuilt here from
        // the current timing, so timing(...) must be called before run().
        runner = Thread.currentThread();
        status = new StableStatus(timing.holdMs(), timing.backToDirectMs());
        var flusher = new Thread(this::flushLoop, "stintmon-status");
        // A daemon thread never keeps the process alive.
        flusher.setDaemon(true);
        flusher.start();
        try {
            loop();
        } finally {
            // The interrupt makes waitUntil throw, which ends the flusher.
            flusher.interrupt();
        }
    }

    private void loop() {
        say(PhoneView.Conn.CONNECTING);
        var trying = this.clock.now();
        // -1 means the numbers have not worked since this loop began, so the fallback stretch is
        // skipped and the mailboxes are read in the same round.
        var numbersWorkedAt = -1L;
        while (!this.stopped) {
            // One round of dialing in order, a connection that opens is held.
            var how = Outcome.NONE;
            var refused = false;
            // The numbers are read fresh every round, so new ones apply on the next round.
            var numbers = this.addresses.get();
            for (var address : numbers) {
                if (this.stopped) {
                    break;
                }
                // Mailboxes cannot be dialed, because dial() throws for them. They are read only
                // in the fallback.
                if (RelayBox.isBox(address)) {
                    continue;
                }
                how = session(address);
                // REFUSED is turned back into NONE so the loop goes on to the next number. The
                // flag alone remembers it, and it picks the unheld OFFLINE below.
                if (how == Outcome.REFUSED) {
                    // The handshake failed here, so try the next number.
                    refused = true;
                    how = Outcome.NONE;
                    continue;
                }
                // NO_NUMBERS, a handshake that delivered nothing before dropping, also ends the
                // round. It is then handled like a failed round, by the fallback or the mailboxes.
                if (how != Outcome.NONE) {
                    break;
                }
            }
            if (this.stopped) {
                return;
            }
            var now = this.clock.now();
            var polledBox = false;
            long repeat;
            if (how == Outcome.NUMBERS) {
                numbersWorkedAt = now;
                // With steadyMs at 30 000, a session that delivered for 30 000 ms or more resets
                // the backoff and retries after 1 000 ms. A session that delivered for 29 999 ms
                // takes the backoff's next delay.
                repeat = afterNumbers(this.liveForMs, this.backoff, this.timing);
            }
            else if (how == Outcome.UNREADABLE) {
                say(PhoneView.Conn.MISMATCH);
                repeat = this.backoff.nextDelay();
            }
            else if (numbersWorkedAt >= 0 && now - numbersWorkedAt < this.timing.fallbackMs()
                    && hasBox(numbers)) {
                // The numbers worked until a moment ago, so the relay is not
                // read until the fallback stretch runs out, the wait capped by
                // when it does.
                say(this.status.shown() == PhoneView.Conn.RELAY
                        ? PhoneView.Conn.RELAY : PhoneView.Conn.CONNECTING);
                // The backoff still advances, but the wait never passes the end of the fallback
                // stretch. Worked at 100 000 with a 20 000 stretch, now 105 000 and a backoff of
                // 30 000, the wait is 15 000. The Math.max keeps it at least 1 ms so the pause
                // never ends before it begins.
                repeat = Math.min(this.backoff.nextDelay(),
                        Math.max(1, numbersWorkedAt + this.timing.fallbackMs() - now));
            }
            else {
                var box = fromMailbox(numbers);
                if (box != null) {
                    say(box);
                    repeat = this.timing.boxPollMs();
                    polledBox = true;
                }
                else {
                    // A refused handshake is reported at once, not held.
                    if (refused) {
                        // A refused handshake bypasses the hold, so the failure shows at once.
                        sayNow(PhoneView.Conn.OFFLINE);
                    }
                    else {
                        say(PhoneView.Conn.OFFLINE);
                    }
                    repeat = this.backoff.nextDelay();
                }
            }
            // Give up only after a long stretch with nothing reached at all.
            var after = this.clock.now();
            // The give-up clock restarts only when something answered: a reading, a pause notice,
            // an unreadable copy or a mailbox read. Refused handshakes and sessions that never
            // delivered leave it running.
            if (how != Outcome.NUMBERS && how != Outcome.UNREADABLE && !polledBox) {
                if (after - trying >= this.giveUpMs && this.listener.mayGiveUp()) {
                    this.stopped = true;
                    this.listener.gaveUp();
                    return;
                }
            }
            else {
                trying = after;
            }
            try {
                // An interrupt caused by stop() ends the loop. Any other interrupt only cuts this
                // pause short.
                pause(repeat, polledBox);
            } catch (InterruptedException e) {
                if (this.stopped) {
                    return;
                }
            }
        }
    }

    /** Whether the numbers include a relay mailbox. */
    private static boolean hasBox(List<String> numbers) {
        for (var address : numbers) {
            if (RelayBox.isBox(address)) {
                return true;
            }
        }
        return false;
    }

    /** Offers a status, told now or held until it is due. */
    private void say(PhoneView.Conn status) {
        synchronized (this.emit) {
            // A non-null answer is told at once. Otherwise the state is held inside StableStatus
            // until its due time, and the flusher tells it then.
            var send = this.status.offer(status, this.clock.now());
            if (send != null) {
                this.listener.state(send);
            }
        }
        // The flusher is woken so it reads the new due time instead of sleeping to an old one.
        // Under SYSTEM, notifyAll needs this monitor held.
        synchronized (this.flushWake) {
            this.clock.wake(this.flushWake);
        }
    }

    /** Shows a status at once, with no hold. */
    private void sayNow(PhoneView.Conn status) {
        synchronized (this.emit) {
            if (this.status.now(status) != null) {
                this.listener.state(status);
            }
        }
    }

    /** Owns the hold timing, telling a held state once its hold lapses. */
    private void flushLoop() {
        while (!this.stopped) {
            synchronized (this.flushWake) {
                // The wait releases flushWake, so say() can wake it. The due time is read again on
                // every pass.
                var at = this.status.dueAt();
                // Not due yet, so wait until it is or until woken.
                if (at > this.clock.now()) {
                    try {
                        this.clock.waitUntil(this.flushWake, at);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            // The emit lock keeps the flusher's state calls from interleaving with the loop's say
            // and sayNow.
            synchronized (this.emit) {
                var send = this.status.due(this.clock.now());
                // Nothing is told once stopped, so no state follows revoked() or gaveUp().
                if (send != null && !this.stopped) {
                    this.listener.state(send);
                }

            }
        }

    }

    /**
     * The pause before the next round, cut short by a refresh and shortened
     * while the PC was recently asked over the relay.
     */
    private void pause(long millis, boolean polledBox) throws InterruptedException {
        var start = this.clock.now();
        synchronized (this.pace) {
            while (!this.stopped) {
                // lookNow is consumed once, so one refresh ends one pause.
                if (this.lookNow) {
                    this.lookNow = false;
                    return;
                }
                // Faster while the relay is the route and the last ask was recent.
                var wait = millis;
                // The 90 000 ms window (six times the 15 000 ms ask poll) holds only while the
                // relay mailbox is the route. askedAt starts at Long.MIN_VALUE / 2 so that now
                // minus it stays positive. Starting from Long.MIN_VALUE, the subtraction would
                // overflow negative and read as a recent ask.
                if (polledBox && this.clock.now() - this.askedAt < ASK_POLL_MS * 6) {
                    wait = Math.min(wait, ASK_POLL_MS);
                }
                // The deadline counts from the pause's start, so a wake that shortens the wait
                // needs no new start. With a 60 000 ms pause, an ask answered 20 000 ms in gives a
                // deadline of start + 15 000, and the next check returns at once.
                var until = start + wait;
                // Returning here also covers a spurious or early wake: the loop looks again until
                // the deadline passes.
                if (until <= this.clock.now()) return;
                this.clock.waitUntil(this.pace, until);
            }
        }
    }

    /**
     * Tries one desktop number, holding the connection open and handling
     * what it sends until it drops, returning how it went.
     */
    private Outcome session(String address) {
        Channel channel;
        try {
            channel = dial(this.opener, this.bluetooth, address, this.desktopKey);
        } catch (IOException | IllegalArgumentException e) {
            return Outcome.NONE;
        }
        // This is published before the stopped check, so a stop() racing with the dial either sees
        // this channel and closes it, or is seen here.
        this.current = channel;
        if (this.stopped){
            closeQuietly(channel);
            return Outcome.NONE;
        }
        LinkClient client;
        try {
            // The handshake is held to the short timeout, the long read
            // timeout only to a channel that proved itself.
            channel.setReadTimeout(HANDSHAKE_TIMEOUT_MS);
            client = LinkClient.connect(channel.in(), channel.out(), channel,
                    this.phone, this.desktopKey, this.random);
            // 150 000 ms spans two 60 000 ms ping intervals plus 30 000 ms. Only a link that
            // missed two pings' answers is dropped.
            channel.setReadTimeout(this.readTimeoutMs);
        } catch (IOException | NoiseException e) {
            closeQuietly(channel);
            return Outcome.REFUSED;
        }
        this.live = client;
        this.listener.route(address);
        var result = Outcome.NO_NUMBERS;
        // A ping so a connection that died while silent is noticed, the read
        // timeout to convict it when it never answers.
        var pinger = new Thread(() -> pingLoop(client), "stintmon-ping");
        pinger.setDaemon(true);
        pinger.start();
        try {
            // Ask for the desktop's numbers and name.
            client.askAddresses();
            client.askName();
            // Option choices for this connection.
            client.live(this.liveUpdates);
            if (this.dataSaver) {
                client.saver(true, this.screenOff, this.metered);
            }
            // Tells the desktop what this phone can handle.
            client.knows(262143);
            // The session ends when receive() gives null or when stopped.
            for (LinkClient.Message message; !this.stopped && (message = client.receive()) != null; ) {
                if (message.kind == LinkClient.Message.Kind.ADDRESSES) {
                    this.listener.addresses(message.addresses);
                }
                else if (message.kind == LinkClient.Message.Kind.NAME) {
                    this.listener.pcName(message.name);
                }
                else if (message.kind == LinkClient.Message.Kind.SLOT) {
                    this.listener.slot(message.script, message.slot);
                }
                else if (message.kind == LinkClient.Message.Kind.DATA) {
                    // Only the first DATA or PAUSED of the session sets liveSince.
                    result = numbersCame(result);
                    // The freshest copy, whatever route it lands on.
                    this.newestAt = Math.max(this.newestAt, message.payload.atMillis);
                    this.listener.data(message.payload);
                    say(PhoneView.Conn.CONNECTED);
                }
                else if (message.kind == LinkClient.Message.Kind.PAUSED) {
                    result = numbersCame(result);
                    say(PhoneView.Conn.PAUSED);
                }
                else if (message.kind == LinkClient.Message.Kind.SCRIPTS) {
                    this.listener.scripts(message.scripts);
                }
                else if (message.kind == LinkClient.Message.Kind.SCRIPT_DONE) {
                    this.listener.scriptDone(message.script, message.result);
                }
                else if (message.kind == LinkClient.Message.Kind.SCRIPT_EDITED) {
                    this.listener.scriptEdited(message.edit);
                }
                else if (message.kind == LinkClient.Message.Kind.REVOKED) {
                    // Dropped on the desktop, so every number stops rather
                    // than only this one.
                    cutOff();
                    break;
                }
            }
        } catch (PayloadException e) {
            // An unreadable payload shows MISMATCH in the loop and restarts the give-up clock.
            result = Outcome.UNREADABLE;
        } catch (IOException | NoiseException e) {
            // A dropped or unreadable connection, the caller reopens it.
        } finally {
            // How long the session delivered, for the next wait.
            this.liveForMs = result == Outcome.NUMBERS ? this.clock.now() - this.liveSince : 0;
            this.live = null;
            this.listener.route(null);
            // Interrupting the sleep ends the ping thread for this session.
            pinger.interrupt();
            try {
                client.close();
            } catch (IOException e) {
                // Closing it changes nothing.
            }
        }
        return result;
    }

    /** The numbers came, remembering when the first did. */
    private Outcome numbersCame(Outcome result) {
        if (result == Outcome.NO_NUMBERS) {
            this.liveSince = this.clock.now();
        }
        return Outcome.NUMBERS;
    }

    /**
     * Reads each relay mailbox in turn until one gives a reading, returning
     * RELAY then, MISMATCH when one could not be read, null otherwise.
     */
    private PhoneView.Conn fromMailbox(List<String> numbers) {
        PhoneView.Conn mismatched = null;
        for (var address : numbers) {
            // Once stopped, the remaining numbers are skipped and the return is whatever mismatch
            // was seen so far.
            if (this.stopped){
                continue;
            }
            if (!RelayBox.isBox(address)) {
                continue;
            }
            LinkPayload fetched;
            try {
                fetched = fetchBox(this.opener, address, this.phone, this.desktopKey,
                        CONNECT_TIMEOUT_MS);
            } catch (Revoked e) {
                // After cutOff the loop sees stopped and returns without another round.
                cutOff();
                return null;
            } catch (PayloadException e) {
                mismatched = PhoneView.Conn.MISMATCH;
                continue;
            } catch (IOException | NoiseException | RuntimeException e) {
                continue;
            }
            if (fetched == null) {
                continue;
            }
            // Never older than one already in hand.
            if (fetched.atMillis > this.newestAt) {
                this.newestAt = fetched.atMillis;
                this.listener.data(fetched);
            }
   
            // Scripts are read only from the mailbox that gave the reading.
            fromScriptsBox(address);
     
            // RELAY is returned even when the copy was not newer, because the mailbox answered.
            return PhoneView.Conn.RELAY;
        }
        // MISMATCH is returned only when no mailbox gave a reading.
        return mismatched;
    }

    /**
     * Reads this phone's mailbox at the number and opens its newest copy,
     * null when there is none yet. Throws {@link Revoked} when the desktop
     * posted that this phone was dropped.
     */
    public static LinkPayload fetchBox(Opener opener, String address, StaticKeys phone,
                                byte[] desktopKey, int timeoutMs)
            throws IOException, NoiseException, PayloadException {
        return fetchBox(opener, address, phone, desktopKey, timeoutMs, false);
    }

    /** As above with the keep-alive flag passed on to the fetch. */
    public static LinkPayload fetchBox(Opener opener, String address, StaticKeys phone,
                                byte[] desktopKey, int timeoutMs, boolean keepAlive)
            throws IOException, NoiseException, PayloadException {
        var sealed = fetchSealed(opener, address, RelayBox.fetchKey(phone, desktopKey),
                timeoutMs, keepAlive);
        if (sealed == null) {
            return null;
        }
        var opened = RelayBox.open(phone, desktopKey, sealed);
        // The revoked marker is checked before decoding, so it never reaches LinkPayload.decode.
        if (RelayBox.isRevoked(opened)) {
            throw new Revoked();
        }
        return LinkPayload.decode(opened);
    }

    /** Opens a number's mailbox for the given key and reads its sealed copy, null when empty. */
    private static byte[] fetchSealed(Opener opener, String address, byte[] key, int timeoutMs,
                            boolean keepAlive)
            throws IOException, NoiseException {
        // The socket is closed after every fetch, whether it succeeded or failed.
        try (Socket socket = opener.open(PairingLink.host(address), PairingLink.port(address),
                timeoutMs)) {
            socket.setSoTimeout(timeoutMs);
            return RelayBox.fetch(socket.getInputStream(), socket.getOutputStream(),
                    key, keepAlive);
        }
    }

    /** Reads a mailbox's script table, taking it when it is newer than the one held. */
    private void fromScriptsBox(String address) {
        RelayScripts.Copy copy;
        try {
            copy = fetchScripts(this.opener, address, this.phone, this.desktopKey,
                    CONNECT_TIMEOUT_MS);
        } catch (IOException | NoiseException | RuntimeException e) {
            return;
        }
        // A table with the same time as the one held is ignored. An off table still advances
        // scriptsAt, so an older on table cannot bring the route back.
        if (copy == null || copy.atMillis() <= this.scriptsAt) {
            return;
        }
        this.scriptsAt = copy.atMillis();
        // A table that is off ends the relay route.
        if (copy.on()) {
            this.scriptsRoute = address;
            this.listener.scripts(copy.scripts());
        } else {
            this.scriptsRoute = null;
        }
        // Told even when off.
        this.listener.relayScripts(copy.on());
    }

    /** Fetches a table from a mailbox and opens it, null when nothing is posted. */
    public static RelayScripts.Copy fetchScripts(Opener opener, String address,
                                          StaticKeys phone, byte[] desktopKey,
                                          int timeoutMs)
            throws IOException, NoiseException {
        return fetchScripts(opener, address, phone, desktopKey, timeoutMs, false);
    }

    /** As above with the keep-alive flag passed on to the fetch. */
    public static RelayScripts.Copy fetchScripts(Opener opener, String address,
                                          StaticKeys phone, byte[] desktopKey,
                                          int timeoutMs, boolean keepAlive)
            throws IOException, NoiseException {
        var sealed = fetchSealed(opener, address,
                RelayScripts.scriptsFetchKey(phone, desktopKey), timeoutMs, keepAlive);
        return sealed == null ? null : RelayScripts.openScripts(phone, desktopKey, sealed);
    }

    /** Whether script controls go over the relay, the PC's latest table saying it takes them there. */
    public boolean scriptsThroughRelay() {
        return this.scriptsRoute != null;
    }

    /**
     * Sends one script control to the PC over the relay, returning the byte
     * it answered with, or -1 when nothing was delivered.
     */
    public int askThroughRelay(int script, boolean on) {
        // The route is read once, so a concurrent change cannot swap it mid-send.
        var route = this.scriptsRoute;
        if (route == null) return -1;
        try {
            // Each control gets 16 fresh random bytes as its id, so two identical controls still
            // differ.
            var id = new byte[16];
            this.random.nextBytes(id);
            var body = ScriptControl.encode(
                    ScriptControl.key(this.phone.privateKey(), this.desktopKey),
                    script, on, id, System.currentTimeMillis());
            var request = RelayScripts.sealRequest(this.phone, this.desktopKey, body,
                    this.random);
            try (var socket = this.opener.open(PairingLink.host(route),
                    PairingLink.port(route), CONNECT_TIMEOUT_MS)) {
                socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                var out = socket.getOutputStream();
                out.write(RelayScripts.ask(RelayScripts.requestKey(this.phone, this.desktopKey),
                        request));
                out.flush();
                // A single byte is the answer. At end of stream read() gives -1, the same value as
                // nothing delivered.
                var answer = socket.getInputStream().read();
                // Only 'k' records the ask and quickens the relay poll.
                if (answer == 'k') {
                    this.askedAt = this.clock.now();
                    // Wake the loop so the box is polled sooner.
                    synchronized (this.pace) {
                        this.clock.wake(this.pace);
                    }
                }
                return answer;
            }
        } catch (IOException | NoiseException | RuntimeException e) {
            return -1;
        }
    }

    /** Asks the PC to read its state again now, JUST_DONE when asked too recently. */
    public RefreshGate.Answer refresh() {
        // Any answer other than GO from the gate comes back as JUST_DONE, and nothing is sent.
        if (this.refreshes.ask(this.clock.now()) != RefreshGate.Answer.GO) {
            return RefreshGate.Answer.JUST_DONE;
        }
        var client = this.live;
        if (client != null) {
            try {
                client.refresh();
            } catch (IOException | NoiseException | RuntimeException e) {
                // The connection is gone, the loop reopens it.
            }
            // GO is returned even when the send failed, because the gate already counted this ask.
            return RefreshGate.Answer.GO;
        }
        // No connection is up, so end the pause and try again now.
        synchronized (this.pace) {
            this.lookNow = true;
            this.clock.wake(this.pace);
        }
        return RefreshGate.Answer.GO;
    }

    /** Sends a slot ask through the open connection, false when there is none. */
    public boolean askSlot(SlotAsk ask) {
        var client = this.live;
        if (client == null) return false;
        try {
            client.askSlot(ask);
            return true;
        } catch (IOException | NoiseException | RuntimeException e) {
            return false;
        }
    }

    /** Sends an order through the open connection, false when there is none. */
    public boolean order(NumberedOrder order) {
        var client = this.live;
        if (client == null) return false;
        try {
            client.order(order);
            return true;
        } catch (IOException | NoiseException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Asks for live updates, sent now when a connection is up and on every
     * new one otherwise.
     */
    public void liveUpdates(boolean on) {
        this.liveUpdates = on;
        var client = this.live;
        if (client == null) {
            return;
        }
        try {
            client.live(on);
        } catch (IOException | NoiseException | RuntimeException e) {
            // Sent again when the next connection opens.
        }
    }

    /**
     * Tells the desktop whether data saver is on, remembered for connections
     * not up yet.
     */
    public void dataSaver(boolean on) {
        var was = this.dataSaver;
        this.dataSaver = on;
        // The desktop is told only on a change.
        if (was != on) this.tellSaver();
    }

    /** Tells the desktop whether the screen is off, only while data saver is on. */
    public void screenOff(boolean off) {
        var was = this.screenOff;
        this.screenOff = off;
        if (tells(was, off, this.dataSaver)) this.tellSaver();
    }

    /** Tells the desktop whether the link is metered, only while data saver is on. */
    public void metered(boolean on) {
        var was = this.metered;
        this.metered = on;
        if (tells(was, on, this.dataSaver)) this.tellSaver();
    }

    /** Whether a change needs telling: it changed and data saver is on. */
    static boolean tells(boolean was, boolean on, boolean saving) {
        // Worked: was false, on true, saving true gives true. With saving false, the value is
        // stored but not sent until tellSaver runs, for example when data saver turns on.
        return was != on && saving;
    }

    /** Sends the current saver state to the desktop. */
    private void tellSaver() {
        var client = this.live;
        if (client == null) return;
        try {
            client.saver(this.dataSaver, this.screenOff, this.metered);
        } catch (IOException | NoiseException | RuntimeException e) {
            // The connection is gone, the next one is told on opening.
        }
    }

    /** Sends a script control through the open connection, false when there is none. */
    public boolean setScript(int script, boolean on) {
        var client = this.live;
        if (client == null) return false;
        try {
            var id = new byte[16];
            this.random.nextBytes(id);
            client.setScript(ScriptControl.encode(
                    ScriptControl.key(this.phone.privateKey(), this.desktopKey),
                    script, on, id, System.currentTimeMillis()));
            return true;
        } catch (IOException | NoiseException | RuntimeException e) {
            return false;
        }
    }

    /** Sends a script edit through the open connection, false when there is none. */
    public boolean editScript(ScriptSpec spec) {
        var client = this.live;
        if (client == null) return false;
        try {
            var id = new byte[16];
            this.random.nextBytes(id);
            client.editScript(ScriptEdit.encode(
                    ScriptEdit.key(this.phone.privateKey(), this.desktopKey),
                    spec, id, System.currentTimeMillis()));
            return true;
        } catch (IOException | NoiseException
                | PayloadException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Keeps the connection proven, returning quietly when it is gone, leaving the
     * main loop to reopen it.
     */
    private void pingLoop(LinkClient client) {
        while (!this.stopped) {
            try {
                // The sleep comes first, so no ping follows right after the handshake.
                Thread.sleep(this.pingMs);
                client.ping();
            } catch (InterruptedException | IOException | NoiseException | RuntimeException e) {
                return;
            }
        }
    }

    /** Stops for good, the desktop having dropped this phone. */
    private void cutOff() {
        // revoked() is told at most once, and never after stop().
        if (this.stopped){
            return;
        }
        this.stopped = true;
        this.listener.revoked();
    }

    /** Swaps the timings, for tests. */
    void timing(Timing timing) {
        this.timing = timing;
    }

    void clock(Clock clock) {
        this.clock = clock;
    }

    /** Sets the give-up stretch, for tests. */
    void giveUpAfter(long millis) {
        this.giveUpMs = millis;
    }

    /** Stops it and closes the connection currently open. */
    public void stop() {
        // Order matters. stopped is set first so every loop sees it. Closing the channel unblocks
        // a receive() in progress. The interrupt ends a pause or a wait.
        this.stopped = true;
        var channel = this.current;
        if (channel != null) {
            closeQuietly(channel);
        }
        var thread = this.runner;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean stopped() {
        return this.stopped;
    }

    /**
     * One round over the numbers, direct ones first and then the relay
     * mailboxes, stopping at the first that answers.
     */
    public static Fetch fetchOnce(StaticKeys phone, byte[] desktopKey, List<String> addresses,
                           Opener opener, SecureRandom random,
                           int waitReadingMs) {
        return fetchOnce(phone, desktopKey, addresses, opener, null, random, waitReadingMs);
    }

    /** As above, with a way to dial a paired Bluetooth computer. */
    public static Fetch fetchOnce(StaticKeys phone, byte[] desktopKey, List<String> addresses,
                           Opener opener, BluetoothOpener bluetooth,
                           SecureRandom random, int waitReadingMs) {
        var unreadable = false;
        for (var address : addresses) {
            if (RelayBox.isBox(address)) {
                continue;
            }
            Channel channel;
            try {
                channel = dial(opener, bluetooth, address, desktopKey);
            } catch (IOException | IllegalArgumentException e) {
                continue;
            }
            try {
                // This timeout covers both the handshake and the single message read.
                channel.setReadTimeout(waitReadingMs );
                try (var client = LinkClient.connect(channel.in(), channel.out(), channel,
                        phone, desktopKey, random)) {
                    // Only the first message is read.
                    var message = client.receive();
                    // A first message of any other kind is ignored, and the next number is tried.
                    if (message != null
                            && message.kind == LinkClient.Message.Kind.DATA) {
                        return new Fetch(PhoneView.Conn.CONNECTED, message.payload, address);
                    }
                    if (message != null
                            && message.kind == LinkClient.Message.Kind.PAUSED) {
                        return new Fetch(PhoneView.Conn.PAUSED, null, address);
                    }
                    if (message != null
                            && message.kind == LinkClient.Message.Kind.REVOKED) {
                        // Dropped by the desktop, so no other number is tried.
                        return new Fetch(PhoneView.Conn.OFFLINE, null, null, true);
                    }
                }
            } catch (PayloadException e) {
                unreadable = true;
                closeQuietly(channel);
            } catch (IOException | NoiseException e) {
                // Nothing was read here, another number may answer.
                closeQuietly(channel);
            }
        }
        // The relay mailboxes last.
        for (var address : addresses) {
            if (!RelayBox.isBox(address)) {
                continue;
            }
            try {
                var fetched = fetchBox(opener, address, phone, desktopKey,
                        waitReadingMs);
                if (fetched == null) {
                    continue;
                }
     
                return new Fetch(PhoneView.Conn.RELAY, fetched, address);
            } catch (Revoked e) {
                return new Fetch(PhoneView.Conn.OFFLINE, null, null, true);
            } catch (PayloadException e) {
                unreadable = true;
            } catch (IOException | NoiseException | RuntimeException e) {
                // Nothing there, another may be.
            }
        }
        // MISMATCH is reported only when nothing answered and some copy was unreadable.
        return new Fetch(unreadable ? PhoneView.Conn.MISMATCH : PhoneView.Conn.OFFLINE, null, null);
    }

    /**
     * Opens a channel to a desktop number: a Bluetooth number through the
     * {@link BluetoothOpener}, any other over a socket, a relay number then
     * getting the phone's HELLO first.
     */
    static Channel dial(Opener opener, BluetoothOpener bluetooth, String address,
                        byte[] desktopKey) throws IOException {
        // A mailbox is rejected before the Bluetooth check.
        if (RelayBox.isBox(address)) {
            throw new IOException("a relay mailbox is fetched from, not connected to");
        }
        if (PairingLink.isBluetooth(address)) {
            if (bluetooth == null) {
                throw new IOException("Bluetooth is not available");
            }
            return bluetooth.open(PairingLink.bluetoothDevice(address));
        }
        var channel = Channel.of(opener.open(PairingLink.host(address), PairingLink.port(address),
                CONNECT_TIMEOUT_MS));
        // A relay number gets the phone's hello before the handshake. The channel is closed if the
        // hello fails, so it is not left open.
        if (RelayProtocol.isRelay(address)) {
            try {
                OutputStream out = channel.out();
                out.write(RelayProtocol.phoneHello(desktopKey));
                out.flush();
            } catch (IOException | RuntimeException e) {
                closeQuietly(channel);
                throw e;
            }
        }
        return channel;
    }

    /** What one fetch found: the status, the reading and the route it came by. */
    public static final class Fetch {
        public final PhoneView.Conn conn;
        public final LinkPayload payload;
        public final String route;

        /** Set when the desktop answered that this phone was dropped. */
        public final boolean revoked;

        Fetch(PhoneView.Conn conn, LinkPayload payload, String route) {
            this(conn, payload, route, false);
        }

        Fetch(PhoneView.Conn conn, LinkPayload payload, String route, boolean revoked) {
            this.conn = conn;
            this.payload = payload;
            this.route = route;
            this.revoked = revoked;
        }
    }

    /** The desktop dropped this phone. */
    public static final class Revoked extends IOException {
        private static final long serialVersionUID = 1L;

        public Revoked() {
            super("this phone was marked lost on the computer");
        }
    }

    /** How one session or round ended. */
    private enum Outcome {NONE, NO_NUMBERS, NUMBERS, UNREADABLE, REFUSED}

    static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do with a connection already gone.
        }
    }

    /** The timings, swappable for tests. */
    record Timing(long quickRetryMs, long steadyMs, long fallbackMs, long boxPollMs,
                  long holdMs, long backToDirectMs) {}

}
