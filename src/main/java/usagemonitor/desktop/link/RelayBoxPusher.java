package usagemonitor.desktop.link;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import usagemonitor.core.SteadyClock;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.RelayBox;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.PayloadException;

/** Seals the latest picture for every paired phone, and a revocation for every lost one, and leaves the copies on the relay: after a nudge once the minimum gap has passed, and again whenever the refresh is due. */
final class RelayBoxPusher implements Runnable {

	/** At least this much is left between a departure and one that a nudge asks for. */
	static final long MIN_GAP_MS = 30_000;
	/** How often an unchanged picture is left again. */
	static final long REFRESH_MS = 5 * 60_000;
	/** How long batches keep going out in the small size after the relay called a full-size batch too big. */
	static final long RECHECK_MS = 60 * 60_000;

	/** How the last round of copies ended. */
	enum State {
		/** Nothing left yet. */
		WAITING,
		/** Every copy was kept. */
		KEPT,
		/** The copies were kept, but only in the small size for an older relay. */
		OLD_RELAY,
		/** The relay would not take this host's relay ID. */
		REFUSED,
		/** The relay could not be reached, or would not take even the small batch. */
		UNREACHABLE,
		/** The relay has no room left for another mailbox. */
		TOO_MANY,
		/** The batch was larger than what this relay takes as one message. */
		TOO_BIG
	}

	private final String host;
	private final int port;
	private final StaticKeys keys;
	private final Supplier<List<byte[]>> phones;
	private final Supplier<List<byte[]>> lost;
	private final Supplier<LinkPayload> latest;
	private final LongSupplier clock;
	private final SecureRandom random;
	private final Runnable changed;
	private final long minGapMs, refreshMs;
	private volatile boolean stopped;
	private volatile State state = State.WAITING;
	/**
	 * Starts nudged so the very first turn needs no nudge.
	 */
	private boolean nudged = true;
	/**
	 * Half of Long.MIN_VALUE keeps now - lastAt from overflowing while staying larger than any
	 * gap, so the first turn goes at once.
	 */
	private volatile long lastAt = Long.MIN_VALUE / 2;
	/** When the relay last called a full-size batch too big, or Long.MIN_VALUE. */
	private volatile long oldRelaySince = Long.MIN_VALUE;
	/** Only one batch moves at a time, whether the runner leaves it or a caller asks for it. */
	private final Object pushing = new Object();
	/**
	 * Until set, every phone's flags are given to forPeer as 0.
	 */
	private volatile ToIntFunction<byte[]> knowsOf = device -> 0;
	private Thread runner;
	/** Whether the copies are left as proven copies under their answer keys. */
	volatile boolean proven = false;

	void knowsOf( ToIntFunction<byte[]> knows ) { knowsOf = knows; }

	RelayBoxPusher( String address, StaticKeys keys, Supplier<List<byte[]>> phones, Supplier<LinkPayload> latest, LongSupplier clock, SecureRandom random, Runnable changed ) { this(address, keys, phones, List::of, latest, clock, random, changed, MIN_GAP_MS, REFRESH_MS); }

	RelayBoxPusher( String address, StaticKeys keys, Supplier<List<byte[]>> phones, Supplier<List<byte[]>> lost, Supplier<LinkPayload> latest, LongSupplier clock, SecureRandom random, Runnable changed ) { this(address, keys, phones, lost, latest, clock, random, changed, MIN_GAP_MS, REFRESH_MS); }

	RelayBoxPusher( String address, StaticKeys keys, Supplier<List<byte[]>> phones, Supplier<LinkPayload> latest, LongSupplier clock, SecureRandom random, Runnable changed, long minGapMs, long refreshMs ) { this(address, keys, phones, List::of, latest, clock, random, changed, minGapMs, refreshMs); }

	RelayBoxPusher( String address, StaticKeys keys, Supplier<List<byte[]>> phones, Supplier<List<byte[]>> lost, Supplier<LinkPayload> latest, LongSupplier clock, SecureRandom random, Runnable changed, long minGapMs, long refreshMs ) {
		this.lost = lost;
		this.host = PairingLink.host(address);
		this.port = PairingLink.port(address);
		this.keys = keys;
		this.phones = phones;
		this.latest = latest;
		this.clock = SteadyClock.of(clock);
		this.random = random;
		this.changed = changed;
		this.minGapMs = minGapMs;
		this.refreshMs = refreshMs;
	}

	State state() { return state; }

	/** Something worth leaving has changed; leave it as soon as the last departure allows. */
	synchronized void nudge() {
		nudged = true;
		notifyAll();
	}

	void stop() {
		stopped = true;
		synchronized (this) { notifyAll(); }
		// Read once, because run may not have started yet and runner is then null.
		Thread current = runner;
		if (current != null) current.interrupt();
	}

	@Override public void run() {
		runner = Thread.currentThread();
		while (!stopped) {
			try { waitForTurn(); } catch (InterruptedException e) {
				if (stopped) return;
				// An interrupt without stop only restarts the wait.
				continue;
			}
			if (stopped) return;
			pushOnce();
		}
	}

	/** Waits until a nudge has waited out the minimum gap or the refresh is due. */
	private synchronized void waitForTurn() throws InterruptedException {
		while (!stopped) {
			long now = clock.getAsLong();
			long sinceLast = now - lastAt;
			// Read as (nudged and past the gap) or past the refresh, so a refresh goes out without
			// a nudge.
			if (nudged && sinceLast >= minGapMs || sinceLast >= refreshMs) {
				// A nudge that arrives during the push sets this again and waits out the gap from
				// the new lastAt.
				nudged = false;
				return;
			}
			// wait(0) would never time out, hence at least 1. For example, with a 30,000 ms gap
			// and 12,000 ms since the last batch, a nudge waits 18,000 ms. The cap wakes the loop
			// at least once per refresh.
			wait(Math.max(1, Math.min(nudged ? minGapMs - sinceLast : refreshMs - sinceLast, refreshMs)));
		}
	}

	/** The copies for every phone and for the picture now, left on the relay and reflected in the state. */
	void pushOnce() {
		synchronized (pushing) { pushLocked(); }
	}

	private void pushLocked() {
		var payload = latest.get();
		long now = clock.getAsLong();
		if (payload == null) {
			/* Without a picture only the revocations go out, and a picture arriving soon may follow after the minimum gap. */
			lastAt = now - minGapMs;
			// Only revocations go out, and their result never changes the state.
			leave(null, RelayBox.OLD_MAX_SEALED);
			return;
		}
		lastAt = now;
		/* After a too-big answer batches go out in the small size for a while before the full size is tried again. */
		boolean hasOldRelay = oldRelaySince != Long.MIN_VALUE && now - oldRelaySince < RECHECK_MS;
		var result = leave(payload, hasOldRelay ? RelayBox.OLD_MAX_SEALED : RelayBox.MAX_SEALED);
		boolean recheck = hasOldRelay;
		if (result == State.TOO_BIG && !hasOldRelay) {
			recheck = true;
			oldRelaySince = now;
			// The same batch is retried at once in the small size.
			result = leave(payload, RelayBox.OLD_MAX_SEALED);
		} else if (result == State.KEPT && !hasOldRelay)
			oldRelaySince = Long.MIN_VALUE;
		// Too big even in the small size is reported as unreachable.
		if (result == State.TOO_BIG) result = State.UNREACHABLE;
		else if (result == State.KEPT && recheck) result = State.OLD_RELAY;
		if (result == null)
			return;   /* Nothing was left, so the state stays as it was. */
		// changed runs only when the state actually changes.
		if (result != state) {
			state = result;
			changed.run();
		}
	}

	/** The whole batch on one connection. Null when nothing could be sealed or there was nothing to leave. */
	private State leave( LinkPayload payload, int maximum ) {
		List<RelayBoxClient.Copy> copies = new ArrayList<>();
		try {
			/* Phones that get the same picture share one fitted encoding. */
			var fittedBy = new HashMap<Integer, byte[]>();
			for (byte[] peer : payload == null ? List.<byte[]>of() : phones.get()) {
				byte[] mailboxId = RelayBox.fetchKey(keys, peer);
				var shared = payload.forPeer(knowsOf.applyAsInt(peer));
				// Keyed by identity, so only phones given the very same object by forPeer share an
				// encoding. Equal but distinct pictures are fitted separately.
				var fitted = fittedBy.get(System.identityHashCode(shared));
				if (fitted == null) {
					fitted = fitting(keys, peer, shared, random, maximum);
					// A picture that cannot fit at all drops the whole round, revocations
					// included.
					if (fitted == null) return null;
					fittedBy.put(System.identityHashCode(shared), fitted);
				}
				/* A phone whose copy cannot be sealed is left without one this round. */
				byte[] sealed = RelayBox.seal(keys, peer, fitted, random, maximum);
				if (sealed != null) copies.add(RelayBoxClient.Copy.of(mailboxId, sealed, proven));
			}
			// Revocations come after the pictures, so a too-big reply on an earlier copy leaves
			// them unsent this round.
			for (byte[] peer : lost.get())
				copies.add(RelayBoxClient.Copy.of(RelayBox.fetchKey(keys, peer),
						RelayBox.sealRevoked(keys, peer, random), proven));
		} catch (NoiseException | PayloadException | RuntimeException e) {
			return null;
		}
		if (copies.isEmpty()) return null;
		try {
			List<Byte> results = RelayBoxClient.leave(host, port, keys, copies, RelayBoxClient.TIMEOUT_MS);
			// Too big outranks full when both replies occur.
			return results.contains(RelayBox.TOO_BIG) ? State.TOO_BIG
					: results.contains(RelayBox.FULL) ? State.TOO_MANY : State.KEPT;
		} catch (RelayBoxClient.NotAllowed refused) {
			return State.REFUSED;
		} catch (IOException e) {
			return State.UNREACHABLE;
		}
	}

	/** The richest encoding that seals within the capacity: the full picture, then without the trail, without drills, with brief details, without history, with details dropped from the end one by one, and last without sessions. Null when even that does not fit. */
	static byte[] fitting( StaticKeys keys, byte[] peer, LinkPayload payload, SecureRandom random, int capacity ) throws NoiseException, PayloadException {
		byte[] full = payload.encode();
		if (fits(keys, peer, full, random, capacity)) return full;
		var trimmed = leaner(payload);
		byte[] result = trimmed.encode();
		if (fits(keys, peer, result, random, capacity)) return result;
		var unflagged = withoutDrills(trimmed);
		result = unflagged.encode();
		if (fits(keys, peer, result, random, capacity)) return result;
		var shown = unflagged.withBriefDetails().withoutHistory();
		// Brief details are tried with the history kept before the history is dropped.
		result = unflagged.withBriefDetails().encode();
		if (fits(keys, peer, result, random, capacity)) return result;
		result = shown.encode();
		if (fits(keys, peer, result, random, capacity)) return result;
		// Details are dropped one at a time from the end, and each shorter picture is tried.
		while (shown.hasDetails()) {
			shown = shown.withoutLastDetail();
			result = shown.encode();
			if (fits(keys, peer, result, random, capacity)) return result;
		}
		result = withoutSessions(shown).encode();
		return fits(keys, peer, result, random, capacity) ? result : null;
	}

	/** The picture as for a peer that knows every flag up to 0x3ffff except 0x100, which leaves the drills out. */
	static LinkPayload withoutDrills( LinkPayload payload ) { return payload.forPeer(0x3ffff & ~0x100); }

	/** The picture without its trail. */
	static LinkPayload leaner( LinkPayload payload ) { return payload.withoutTrail(); }

	/**
	 * The seal is made only to test its size and is then discarded, though it still draws from
	 * random.
	 */
	private static boolean fits( StaticKeys keys, byte[] peer, byte[] payload, SecureRandom random, int capacity ) throws NoiseException { return RelayBox.seal(keys, peer, payload, random, capacity) != null; }

	/** The picture with an empty session list, keeping its API figures and whether details are shared. */
	static LinkPayload withoutSessions( LinkPayload payload ) { return new LinkPayload(payload.atMillis, payload.accounts, List.of(), payload.notify, payload.view, payload.workAll, payload.others, null, payload.pcInUse).withApi(payload.api).withDetailsShared(payload.detailsShared); }
}
