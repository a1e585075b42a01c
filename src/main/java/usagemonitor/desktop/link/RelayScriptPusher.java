package usagemonitor.desktop.link;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import usagemonitor.core.SteadyClock;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.RelayBox;
import usagemonitor.core.link.RelayScripts;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.PayloadException;
import usagemonitor.core.scripts.ScriptList;

/**
 * Keeps {@link RelayScripts} copies on the relay box for paired phones.
 *
 * <p>Each round takes the parked requests from the box, answers the ones addressed to a known
 * phone through the script gate, and leaves sealed copies of the current scripts list for every
 * phone when a copy is due.
 */
final class RelayScriptPusher implements Runnable {

    /** Copies are refreshed at least this often, whether or not anything changed. */
    static final long REFRESH_MS = 5 * 60_000L;
    /**
     * The change-driven copies never come closer together than this, so a burst of edits
     * rewrites the copies only once it has stopped.
     */
    static final long MIN_GAP_MS = 15_000L;

    private final String host;
    private final int port;
    private final StaticKeys keys;
    private final Supplier<List<DeviceRegistry.Device>> phones;
    private final Supplier<ScriptList> list;
    private final LinkServer.ScriptGate gate;
    private final LongSupplier clock;
    private final SteadyClock steady;
    private final SecureRandom random;
    private final Runnable changed;
    private final long pollMs;

    private volatile boolean stopped;
    private volatile State state = State.WAITING;
    /** Passed along with every copy left on the box. */
    volatile boolean proven = false;
    private boolean dirty = true;
    /**
     * Starting far in the past makes the first round due at once, and halving keeps now - copiedAt
     * from overflowing.
     */
    private long copiedAt = Long.MIN_VALUE / 2;
    private Thread runner;

    RelayScriptPusher(String link, StaticKeys keys, Supplier<List<DeviceRegistry.Device>> phones,
        Supplier<ScriptList> list, LinkServer.ScriptGate gate, LongSupplier nowMs, SecureRandom random,
        Runnable changed) {
        // Uses the relay's own poll interval.
        this(link, keys, phones, list, gate, nowMs, random, changed, RelayScripts.POLL_MS);
    }

    RelayScriptPusher(String link, StaticKeys keys, Supplier<List<DeviceRegistry.Device>> phones,
        Supplier<ScriptList> list, LinkServer.ScriptGate gate, LongSupplier nowMs, SecureRandom random,
        Runnable changed, long pollMs) {
        this.host = PairingLink.host(link);
        this.port = PairingLink.port(link);
        this.keys = keys;
        this.phones = phones;
        this.list = list;
        this.gate = gate;
        this.clock = nowMs;
        this.steady = SteadyClock.of(nowMs);
        this.random = random;
        this.changed = changed;
        this.pollMs = pollMs;
    }

    State state() {
        return state;
    }

    /**
     * The list changed: copies must follow it whatever their age. Copies every {@link #MIN_GAP_MS}
     * at most, so a burst of edits collapses into one rewrite once it stops.
     */
    synchronized void nudge() {
        // The notify only cuts the poll wait short; MIN_GAP_MS still applies.
        dirty = true;
        notifyAll();
    }

    void stop() {
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void run() {
        runner = Thread.currentThread();
        try {
            while (!stopped) {
                round();
                // stopped is checked under the lock that stop() takes to notify, so a stop between
                // the round and the wait cannot be missed.
                synchronized (this) {
                    if (!stopped) {
                        try {
                            wait(pollMs);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        } finally {
            // Runs on an interrupt, a stop, or an exception escaping a round.
            closeDown();
        }
    }

    /** One round: take requests, answer them, leave copies if one is due. */
    void round() {
        List<DeviceRegistry.Device> devices = phones.get();
        State next;
        try {
            int answered = takeRequests(devices);
            long now = steady.getAsLong();
            // Status tracks the poll, not the copies: a round that asked for no copy has still
            // proven the link is up.
            boolean leave;
            synchronized (this) {
                // && binds tighter than ||: a change is copied once MIN_GAP_MS has passed, and any
                // copy is made at REFRESH_MS. Copied at 0 s, an edit at 10 s waits for the first
                // poll at or after 15 s.
                leave = (dirty || answered > 0) && now - copiedAt >= MIN_GAP_MS
                    || now - copiedAt >= REFRESH_MS;
                if (answered > 0) {
                    // Keeps an answered request pending when the gap blocks a copy this round, so
                    // a later round still copies it.
                    dirty = true;
                }
            }
            // dirty is only cleared after a full successful leave.
            if (leave && leaveCopies(devices, list.get(), clock.getAsLong())) {
                synchronized (this) {
                    dirty = false;
                    // Gaps are measured on the steady clock, taken before the take and leave; only
                    // the sealed copies carry wall-clock time.
                    copiedAt = now;
                }
            }
            next = State.ON;
        } catch (RelayBoxClient.NotAllowed e) {
            next = State.REFUSED;
        } catch (IOException e) {
            next = State.UNREACHABLE;
        }
        // Listeners hear only transitions, not every round.
        if (next != state) {
            state = next;
            changed.run();
        }
    }

    private int takeRequests(List<DeviceRegistry.Device> devices) throws IOException {
        List<byte[]> wanted = new ArrayList<>();
        List<DeviceRegistry.Device> owners = new ArrayList<>();
        for (DeviceRegistry.Device d : devices) {
            // Phones past MAX_TAKE are not asked this round.
            if (wanted.size() == RelayScripts.MAX_TAKE) {
                break;
            }
            byte[] boxId;
            try {
                boxId = RelayScripts.requestBoxId(RelayScripts.requestKey(keys, d.key));
            } catch (NoiseException e) {
                // No box id can be derived for this phone; skip it.
                continue;
            }
            // wanted and owners stay index-aligned, so a taken box id maps back to its phone.
            wanted.add(boxId);
            owners.add(d);
        }
        int answered = 0;
        for (RelayRequests.Taken t : RelayBoxClient.take(host, port, keys, wanted, RelayBoxClient.TIMEOUT_MS)) {
            for (int i = 0; i < wanted.size(); i++) {
                if (Primitives.equal(wanted.get(i), t.boxId())) {
                    byte[] request;
                    try {
                        request = RelayScripts.openRequest(keys, owners.get(i).key, t.sealed());
                    } catch (NoiseException e) {
                        // A request that cannot be opened is dropped and not counted as answered.
                        break;
                    }
                    gate.apply(keys, owners.get(i), request, true);
                    answered++;
                    break;
                }
            }
        }
        return answered;
    }

    private boolean leaveCopies(List<DeviceRegistry.Device> devices, ScriptList scripts, long now)
        throws IOException {
        List<RelayBoxClient.Copy> copies = new ArrayList<>();
        try {
            for (DeviceRegistry.Device d : devices) {
                byte[] sealed = RelayScripts.sealScripts(keys, d.key, now, scripts, random);
                // One phone that cannot be sealed fails the whole batch, so no phone gets a
                // partial update.
                if (sealed == null) {
                    return false;
                }
                copies.add(RelayBoxClient.Copy.of(RelayScripts.scriptsFetchKey(keys, d.key), sealed, proven));
            }
        } catch (NoiseException | PayloadException | RuntimeException e) {
            return false;
        }
        if (copies.isEmpty()) {
            // With no phones there is nothing to leave, and the round counts as done so dirty is
            // cleared.
            return true;
        }
        List<Byte> result = RelayBoxClient.leave(host, port, keys, copies, RelayBoxClient.TIMEOUT_MS);
        // Success needs one KEPT status for every copy sent.
        return result.size() == copies.size() && result.stream().allMatch(b -> b.byteValue() == RelayBox.KEPT);
    }

    private void closeDown() {
        // Best effort on the way out: an empty take, then copies sealed from no list.
        try {
            RelayBoxClient.take(host, port, keys, List.of(), RelayBoxClient.TIMEOUT_MS);
            leaveCopies(phones.get(), null, clock.getAsLong());
        } catch (IOException e) {
            // Nothing more to do while shutting down.
        }
    }

    /** Is the worker still running? */
    boolean alive() {
        // False before run() has started on a thread.
        Thread r = runner;
        return r != null && r.isAlive();
    }

    /** What the push last saw. */
    enum State {
        /** Not polled yet. */
        WAITING,
        /** The box took and answered the poll. */
        ON,
        /** The relay refused this daemon. */
        REFUSED,
        /** No relay, or it did not answer this round. */
        UNREACHABLE
    }
}
