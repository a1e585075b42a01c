package usagemonitor.android.logic;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import usagemonitor.core.Dismissals;
import usagemonitor.core.MeterPrefs;
import usagemonitor.core.NotifyPrefs;
import usagemonitor.core.SessionOrder;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.PcName;
import usagemonitor.core.link.RelayProtocol;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.NumberedOrder;
import usagemonitor.core.payload.PayloadException;

/**
 * The phone's working state: its own private key, and — once paired — the partner PC, the most
 * recent snapshot the PC published, and the poller's preferences. It also keeps up to three MORE
 * PCs, so this phone can follow several desktops; one is shown at a time.
 */
public final class PhoneState {

    /** A connected PC as the phone follows it — its pairing, and the newest snapshot from it. */
    public static final class Pc {
        public final Pairing pairing;
        public final LinkPayload last;
        public final long lastAtMillis;

        /**
         * Built for the shown PC by pcs() from the state's own fields, and for carried PCs as they
         * are added, refreshed or read back.
         */
        Pc(Pairing pairing, LinkPayload last, long lastAtMillis) {
            this.pairing = pairing;
            this.last = last;
            // A snapshot time without a snapshot means nothing, so it is forced to 0. Callers can
            // then test either field for "none yet".
            this.lastAtMillis = last == null ? 0L : lastAtMillis;
        }

        public String name() { return pairing.name(); }
    }

    /**
     * The partner PC: its public key and addresses, when it was paired, the name it gave
     * ({@link usagemonitor.core.link.PcName#clean}), and the name the user gave it
     * ({@link #label}, null until they rename it). The label is kept only on this phone.
     * {@link #name} is what should be shown — the label if there is one, else the name the PC gave.
     */
    public static final class Pairing {
        public final byte[] desktopKey;
        public final java.util.List<String> addresses;
        public final long pairedAtMillis;
        public final String pcName;
        /** The user's name for this PC, or null to use {@link #pcName}. Local to the phone. */
        public final String label;

        public Pairing(byte[] desktopKey, java.util.List<String> addresses, long pairedAtMillis) {
            this(desktopKey, addresses, pairedAtMillis, "My PC");
        }

        public Pairing(byte[] desktopKey, java.util.List<String> addresses, long pairedAtMillis,
                       String pcName) {
            this(desktopKey, addresses, pairedAtMillis, pcName, null);
        }

        public Pairing(byte[] desktopKey, java.util.List<String> addresses, long pairedAtMillis,
                       String pcName, String label) {
            // Only a 32-byte key is accepted. Anything else, including null, throws
            // IllegalArgumentException, which the address updaters and pairingFrom catch.
            if (desktopKey == null || desktopKey.length != 32) {
                throw new IllegalArgumentException("bad computer key");
            }
            // One to four addresses, and every one must pass PairingLink.isAddress, or the whole
            // pairing is refused.
            if (addresses.isEmpty() || addresses.size() > 4) {
                throw new IllegalArgumentException("1 to 4 addresses");
            }
            for (String address : addresses) {
                if (!PairingLink.isAddress(address)) {
                    throw new IllegalArgumentException("bad address");
                }
            }
            // Copied in, so a caller that later changes its array or list does not change this
            // pairing.
            this.desktopKey = desktopKey.clone();
            this.addresses = java.util.List.copyOf(addresses);
            this.pairedAtMillis = pairedAtMillis;
            this.pcName = PcName.clean(pcName);
            // A null or blank label is held as null. name() then falls back to pcName, and
            // pairingJson writes no label.
            this.label = label == null || label.isBlank()
                    ? null : PcName.clean(label);
        }

        /** This pairing with {@code label} as the user's name for the PC — blank clears it. */
        public Pairing withLabel(String label) {
            return new Pairing(desktopKey, addresses, pairedAtMillis, pcName, label);
        }

        /** The name to show for this PC: the user's label when there is one, else its own. */
        public String name() {
            return label != null ? label : pcName;
        }

        /** Whether {@code o} is this same PC — same key, whatever else has moved since. */
        boolean samePc(Pairing o) {
            // Only the key bytes are compared, so addresses, names and pairing time may all
            // differ. A null pairing never matches.
            return o != null && Arrays.equals(desktopKey, o.desktopKey);
        }

        /** This pairing, taking over {@code o}'s label when this one has none of its own. */
        Pairing keepingLabelOf(Pairing o) {
            // An own label wins. Otherwise o's label is carried over, so a fresh pairing of a PC
            // the user renamed keeps that name.
            return label != null || o == null || o.label == null
                    ? this : withLabel(o.label);
        }

        /**
         * A short id for the PC this pairing belongs to: the first eight hex characters of the
         * SHA-256 of its public key. It is not secret — it is derived from a public key.
         */
        public String desktopId() {
            // The hash is 32 bytes, or 64 hex characters, and only the first 8 are kept. For
            // example, a hash written as 3fa0c9d1… gives "3fa0c9d1". other(), isFirst() and the
            // joins find PCs by this id, not by the full key.
            return Primitives.toHex(Primitives.sha256(new byte[][]{desktopKey})).substring(0, 8);
        }

        /**
         * This pairing with its local addresses first — those in {@code preferred} ahead of the
         * pairing's own — and every other address after them.
         */
        public Pairing withAddressesFirst(java.util.List<String> preferred) {
            // The non-local hops of this pairing — relay, Bluetooth or unrecognised — in their own
            // order.
            java.util.List<String> wan = new java.util.ArrayList<>();
            for (String address : addresses) {
                if (!isLocal(address)) {
                    wan.add(address);
                }
            }
            // The non-local addresses are never dropped, so they are charged their room first;
            // the local ones get what is left.
            int slots = 4 - wan.size();
            java.util.List<String> local = new java.util.ArrayList<>();
            // For example, with addresses [L1, R] where R is a relay, and preferred [L2, L3, L4,
            // L5]: wan is [R] and slots is 3, so local becomes [L2, L3, L4]. L5 and L1 find no
            // room, and the result is [L2, L3, L4, R]. Non-local entries in preferred are never
            // added, and an address in both lists is taken once.
            for (java.util.List<String> candidates : java.util.List.of(preferred, addresses)) {
                for (String address : candidates) {
                    if (isLocal(address) && !local.contains(address) && local.size() < slots) {
                        local.add(address);
                    }
                }
            }
            // slots is at least the number of this pairing's own local addresses, so the result
            // always holds 1 to 4 entries, as the constructor requires.
            local.addAll(wan);                        // the non-local hops keep their order

            // Name, label and pairing time carry over unchanged.
            return new Pairing(desktopKey, local, pairedAtMillis, pcName, label);
        }

        /**
         * Whether {@code address} is a local hop: not a relay, not Bluetooth, and one that
         * {@link Discovery} recognises.
         */
        static boolean isLocal(String address) {
            return !RelayProtocol.isRelay(address)
                    && !PairingLink.isBluetooth(address)
                    && Discovery.address(PairingLink.host(address),
                                         PairingLink.port(address)) != null;
        }
    }

    /**
     * Written to the store as "v".
     */
    public static final int VERSION = 1;

    /** The most PCs this phone will follow at once. */
    private static final int MAX_PCS = 4;

    /**
     * The phone's private key. It is cloned on the way in and never handed out; keys() derives the
     * key pair from it.
     */
    private final byte[] phoneKey;
    public final Pairing pairing;            // null when not paired yet
    public final Settings settings;
    public final LinkPayload last;           // the latest snapshot the PC sent; null if none yet
    public final long lastAtMillis;          // when it arrived (epoch millis); 0 if none
    /** The phone's own dismissal set ("have I seen this alert?"). */
    public final Dismissals dismissed;
    /** The session order kept for the shown PC; null when there is none. */
    public final NumberedOrder order;
    /** MORE PCs beyond {@link #pairing} (which is the one shown first) — at most {@link #MAX_PCS} in all. */
    private final java.util.List<Pc> more;
    /** The joins between report streams the phone is applying — see {@link PcMerge.Joins}. */
    public final PcMerge.Joins joins;

    private PhoneState(byte[] phoneKey, Pairing pairing, Settings settings, LinkPayload last,
                       long lastAtMillis, Dismissals dismissed, NumberedOrder order) {
        this(phoneKey, pairing, settings, last, lastAtMillis, dismissed, order,
                java.util.List.of(), PcMerge.Joins.NONE);
    }

    private PhoneState(byte[] phoneKey, Pairing pairing, Settings settings, LinkPayload last,
                       long lastAtMillis, Dismissals dismissed, NumberedOrder order,
                       java.util.List<Pc> more, PcMerge.Joins joins) {
        // Carried PCs and joins exist only alongside a shown PC, so an unpaired state always has
        // none, whatever is passed. copyOf also detaches the list from the caller's, such as a
        // subList.
        this.more = pairing == null ? java.util.List.of() : java.util.List.copyOf(more);
        this.joins = (pairing == null || joins == null) ? PcMerge.Joins.NONE : joins;
        // Without a pairing there is nobody to keep an order for.
        this.order = pairing == null ? null : order;
        // Cloned so the caller's array can't change the stored key.
        this.phoneKey = phoneKey.clone();
        this.pairing = pairing;
        this.settings = settings;
        this.last = last;
        this.lastAtMillis = lastAtMillis;
        // Null dismissals become NONE, so encode and readers never need a null test.
        this.dismissed = dismissed == null ? Dismissals.NONE : dismissed;
    }

    /** A fresh, unpaired identity. The poller's knobs start at their defaults. */
    public static PhoneState fresh(SecureRandom rng) {
        // Unpaired: no snapshot, order, carried PCs or joins.
        return new PhoneState(StaticKeys.generate(rng).privateKey(), null,
                Settings.DEFAULT, null, 0L, Dismissals.NONE, null);
    }

    /** The phone's account keys, derived from the stored private key. */
    public StaticKeys keys() {
        try {
            // Derived afresh on each call. decode starts over on any key fromPrivate refuses, so a
            // stored key has passed this once already.
            return StaticKeys.fromPrivate(phoneKey);
        } catch (NoiseException e) {
            throw new IllegalStateException("stored phone key is unusable", e);
        }
    }

    // ---- small edits (each returns a new immutable state) --------------------------------

    /** The same pairing with a fresh set of addresses; no-op if unpaired or the set is unchanged. */
    public PhoneState withPcAddresses(java.util.List<String> addresses) {
        // List equality: the same addresses in a new order count as a change.
        if (pairing == null || addresses.equals(pairing.addresses)) {
            return this;
        }
        final Pairing updated;
        try {
            updated = new Pairing(pairing.desktopKey, addresses, pairing.pairedAtMillis,
                    pairing.pcName, pairing.label);
        } catch (IllegalArgumentException e) {
            return this;            // an unusable caller-supplied list changes nothing
        }
        return withPairing(updated);
    }

    /** The same pairing under another name; no-op if unpaired or the name is unchanged. */
    public PhoneState withPcName(String pcName) {
        // Cleaned before comparing, so a name that cleans to the held one changes nothing.
        String clean = PcName.clean(pcName);
        if (pairing == null || clean.equals(pairing.pcName)) {
            return this;
        }
        // Updates only the name the PC gave — the user's label, if they set one, stands.
        return withPairing(new Pairing(pairing.desktopKey, pairing.addresses,
                pairing.pairedAtMillis, clean, pairing.label));
    }

    /**
     * Paired to a PC. Re-pairing the shown PC keeps its snapshot, order, dismissals and label;
     * any other PC replaces the shown one and starts with no snapshot, order or dismissals.
     * Either way the PC is dropped from the carried ones.
     */
    public PhoneState withPairing(Pairing pairing) {
        boolean samePc = this.pairing != null && this.pairing.samePc(pairing);
        // The new PC is taken out of the carried list, so it is never both shown and carried.
        List<Pc> others = new ArrayList<>();
        for (Pc pc : more) {
            if (!pc.pairing.samePc(pairing)) {
                others.add(pc);
            }
        }
        // For the same PC, the snapshot, order, dismissals and joins stay, and the held label
        // survives unless the new pairing brings its own. For another PC, the old shown PC is
        // dropped, not moved into the carried list, and joins naming its id go with it.
        return samePc
                ? new PhoneState(phoneKey, pairing.keepingLabelOf(this.pairing), settings, last,
                        lastAtMillis, dismissed, order, others, joins)
                : new PhoneState(phoneKey, pairing, settings, null, 0L, Dismissals.NONE, null,
                        others, this.pairing == null ? joins : joins.without(this.pairing.desktopId()));
    }

    /** Every PC this phone follows, the shown one first; empty when unpaired. */
    public List<Pc> pcs() {
        if (pairing == null) {
            return List.of();
        }
        List<Pc> all = new ArrayList<>();
        // The shown PC's snapshot lives in this state's own fields, not in more, so it is wrapped
        // here.
        all.add(new Pc(pairing, last, lastAtMillis));
        all.addAll(more);
        return List.copyOf(all);
    }

    /** Whether another PC may be followed alongside: only when {@code allowed}, paired, and under {@link #MAX_PCS}. */
    public boolean canPairAnother(boolean allowed) {
        // The 1 is the shown PC. With three carried, 1 + 3 is not under 4, so no more may be
        // added.
        return allowed && pairing != null && 1 + more.size() < MAX_PCS;
    }

    /**
     * Follows {@code pairing} alongside the shown PC when {@code alongside} — a PC already carried
     * gets its pairing refreshed, a new one is added. Otherwise, or for the shown PC itself, it is
     * {@link #withPairing}.
     *
     * @throws IllegalStateException if no more PCs may be added
     */
    public PhoneState withAnotherPc(Pairing pairing, boolean alongside) {
        // Only when alongside, already paired, and the PC is not the shown one. Every other case
        // replaces the shown PC through withPairing.
        if (alongside && this.pairing != null && !this.pairing.samePc(pairing)) {
            List<Pc> next = new ArrayList<>(more);
            for (int i = 0; i < next.size(); i++) {
                Pc pc = next.get(i);
                if (pc.pairing.samePc(pairing)) {
                    // A carried PC keeps its snapshot and time. Its label survives unless the new
                    // pairing has one.
                    next.set(i, new Pc(pairing.keepingLabelOf(pc.pairing), pc.last, pc.lastAtMillis));
                    return withMore(next);
                }
            }
            // Checked only after the refresh loop, so refreshing a carried PC still works when the
            // list is full.
            if (!canPairAnother(true)) {
                throw new IllegalStateException("up to 4 PCs");
            }
            // A newly carried PC has no snapshot until it reports.
            next.add(new Pc(pairing, null, 0L));
            return withMore(next);
        }
        // Reached when unpaired, when alongside is false, or for the shown PC itself.
        return withPairing(pairing);
    }

    /** The same set of PCs with this phone's joins replaced. See {@link PcMerge.Joins}. */
    public PhoneState withJoins(PcMerge.Joins joins) {
        return new PhoneState(phoneKey, pairing, settings, last, lastAtMillis, dismissed,
                order, more, joins);
    }

    /** The same state with {@code next} as the carried PCs. */
    private PhoneState withMore(java.util.List<Pc> next) {
        return new PhoneState(phoneKey, pairing, settings, last, lastAtMillis, dismissed,
                order, next, joins);
    }

    /** Where {@code desktopId} lives in {@link #more}, or -1 if it isn't a carried PC. */
    private int other(String desktopId) {
        // Matched by the 8-character desktopId, not the full key.
        for (int i = 0; i < more.size(); i++) {
            if (more.get(i).pairing.desktopId().equals(desktopId)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether {@code desktopId} is the primary (shown-first) PC. */
    private boolean isFirst(String desktopId) {
        return pairing != null && pairing.desktopId().equals(desktopId);
    }

    /** {@link #more} with entry {@code i}'s pairing replaced (keeping its snapshot). */
    private PhoneState withOther(int i, Pairing replacement) {
        java.util.List<Pc> next = new java.util.ArrayList<>(more);
        Pc was = next.get(i);
        next.set(i, new Pc(replacement, was.last, was.lastAtMillis));
        return withMore(next);
    }

    // ---- the per-PC versions of the edits above — applied to whichever PC reported ---------

    /** The given PC's snapshot — stored only when that PC is one this phone follows. */
    public PhoneState withLastFrom(String desktopId, LinkPayload payload, long atMillis) {
        // The shown PC is tested first. Its snapshot goes through withLast, so its prefs and order
        // are merged.
        if (isFirst(desktopId)) {
            return withLast(payload, atMillis);
        }
        int i = other(desktopId);
        if (i < 0) {
            return this;                 // not a PC this phone follows — ignore it
        }
        java.util.List<Pc> next = new java.util.ArrayList<>(more);
        // A carried PC's snapshot is stored as it came. Its notify and meter prefs and its order
        // are not taken into the settings.
        next.set(i, new Pc(more.get(i).pairing, payload, atMillis));
        return withMore(next);
    }

    /** The given PC's fresh addresses (no-op if unchanged). */
    public PhoneState withPcAddresses(String desktopId, java.util.List<String> addresses) {
        if (isFirst(desktopId)) {
            return withPcAddresses(addresses);
        }
        int i = other(desktopId);
        if (i < 0) {
            return this;
        }
        Pairing was = more.get(i).pairing;
        // List equality, so the order of the addresses counts.
        if (addresses.equals(was.addresses)) {
            return this;
        }
        // A list the Pairing constructor refuses leaves the state unchanged, as for the shown PC.
        try {
            return withOther(i, new Pairing(was.desktopKey, addresses, was.pairedAtMillis,
                    was.pcName, was.label));
        } catch (IllegalArgumentException e) {
            return this;
        }
    }

    /** The given PC under another name (no-op if unchanged). */
    public PhoneState withPcName(String desktopId, String pcName) {
        if (isFirst(desktopId)) {
            return withPcName(pcName);
        }
        int i = other(desktopId);
        // Cleaned before comparing, as for the shown PC.
        String clean = PcName.clean(pcName);
        if (i < 0 || clean.equals(more.get(i).pairing.pcName)) {
            return this;
        }
        Pairing was = more.get(i).pairing;
        return withOther(i, new Pairing(was.desktopKey, was.addresses, was.pairedAtMillis,
                clean, was.label));
    }

    /** The given PC under the user's own {@code label} — blank clears it; shown-first or carried. */
    public PhoneState withLabel(String desktopId, String label) {
        if (isFirst(desktopId)) {
            // isFirst is true only while paired, so pairing is not null here.
            return new PhoneState(phoneKey, pairing.withLabel(label), settings, last,
                    lastAtMillis, dismissed, order, more, joins);
        }
        int i = other(desktopId);
        return i < 0 ? this : withOther(i, more.get(i).pairing.withLabel(label));
    }

    /**
     * Stop following one PC. Dropping the shown-first one promotes the next carried PC so the stats
     * keep flowing, with fresh dismissals; dropping a carried one just removes it. The settings stay.
     */
    public PhoneState unpaired(String desktopId) {
        // Carried PCs are checked first. Removing one keeps the shown PC with its snapshot, order
        // and dismissals, and drops joins naming it.
        int i = other(desktopId);
        if (i >= 0) {
            java.util.List<Pc> next = new java.util.ArrayList<>(more);
            next.remove(i);
            return new PhoneState(phoneKey, pairing, settings, last, lastAtMillis, dismissed,
                    order, next, joins.without(desktopId));
        }
        if (!isFirst(desktopId)) {
            return this;
        }
        // This was the last PC: back to unpaired, keeping the key and the settings.
        if (more.isEmpty()) {
            return unpaired();
        }
        Pc promoted = more.get(0);       // the next in line becomes the shown PC
        // The promoted PC brings its own snapshot but starts with no dismissals and no order,
        // since those belonged to the dropped PC. The rest of the carried list moves up by one.
        return new PhoneState(phoneKey, promoted.pairing, settings, promoted.last,
                promoted.lastAtMillis, Dismissals.NONE, null, more.subList(1, more.size()),
                joins.without(desktopId));
    }

    /**
     * Stop following one PC because it cut this phone off: as {@link #unpaired(String)}, then the
     * PC's name is recorded in the security settings. When it is the only PC, this is
     * {@link #cutOff}. No-op for a PC this phone does not follow.
     */
    public PhoneState cutOffBy(String desktopId, SecureRandom rng, long cutOffAt) {
        // The name is taken before unpaired promotes a survivor into the shown slot.
        boolean found = other(desktopId) >= 0 || isFirst(desktopId);
        if (!found) {
            return this;
        }
        // Found, and nothing carried, means this is the shown PC and the only one.
        if (more.isEmpty()) {
            // The only one: start over as cutOff does.
            return cutOff(rng, cutOffAt);
        }
        java.util.List<Pc> all = pcs();
        // pcs() lists the shown PC at 0 and carried PC i at 1 + i. For example, the second carried
        // PC (i = 1) is entry 2.
        String lostBy = all.get(isFirst(desktopId) ? 0 : 1 + other(desktopId)).name();
        PhoneState left = unpaired(desktopId);
        // unpaired keeps the settings, so left.settings are this phone's own, with the name added.
        return left.withSettings(left.settings.withSecurity(left.settings.security.withLostBy(lostBy)));
    }

    /**
     * Start over with a fresh key and no pairing, keeping this phone's settings, with the security
     * settings marked as seen and cut off at {@code cutOffAt}.
     */
    public PhoneState cutOff(SecureRandom rng, long cutOffAt) {
        // A new key means a new identity; no pairing, carried PC, snapshot or join is kept.
        return fresh(rng).withSettings(settings.withSecurity(
                settings.security.withLostSeen().withCutOff(cutOffAt)));
    }

    /** Drop every pairing and what came with it. The key and settings are kept. */
    public PhoneState unpaired() {
        // The short constructor leaves no carried PCs and no joins.
        return new PhoneState(phoneKey, null, settings, null, 0L, Dismissals.NONE, null);
    }

    public PhoneState withSettings(Settings settings) {
        return new PhoneState(phoneKey, pairing, settings, last, lastAtMillis,
                dismissed, order, more, joins);
    }

    /**
     * Stores a freshly received {@code last} snapshot, taking in the notify and meter prefs it
     * carries where they are newer.
     */
    public PhoneState withLast(LinkPayload last, long atMillis) {
        // Keep whichever notify prefs are newer (see {@link NotifyPrefs#newer}).
        NotifyPrefs notify = last == null
                ? settings.notify : NotifyPrefs.newer(this.settings.notify, last.notify);
        // The same for the meter prefs (see {@link MeterPrefs#newer}).
        MeterPrefs meters = last == null
                ? settings.meters : MeterPrefs.newer(this.settings.meters, last.view);
        // Compared by identity: the held Settings object is reused only when both prefs are the
        // very objects already held.
        Settings next = notify == settings.notify && meters == settings.meters
                ? settings
                : settings.withNotify(notify).withMeters(meters);
        // Dismissals are kept; the order is reconciled with the new snapshot.
        return new PhoneState(phoneKey, pairing, next, last, atMillis,
                dismissed, orderWith(last), more, joins);
    }

    /**
     * The order to keep with {@code last}: the one it carries when that is newer than the one
     * held, else the held one trimmed to the sessions the snapshot still shows.
     */
    private NumberedOrder orderWith(LinkPayload last) {
        // With no snapshot there is nothing to reconcile against.
        if (last == null) {
            return order;
        }
        // The snapshot's order wins only when strictly newer by at(). On a tie the held one stays.
        if (last.order != null && (order == null || last.order.at() > order.at())) {
            return last.order;
        }
        if (order == null) {
            return null;
        }
        java.util.Set<String> shown = new HashSet<>();
        // Sessions are matched by their label as text, and the held order keeps only those still
        // shown.
        last.sessions.forEach(session -> shown.add(String.valueOf(session.label)));
        SessionOrder held = order.byNumber();
        SessionOrder kept = held.keepOnly(shown);
        // When nothing was trimmed, the held NumberedOrder is returned as it is.
        return kept == held ? order : NumberedOrder.fromNumbers(kept, order.at());
    }

    /** The same pairing carrying an order — or null, to show the report whole. */
    public PhoneState withOrder(NumberedOrder order) {
        return new PhoneState(phoneKey, pairing, settings, last, lastAtMillis,
                dismissed, order, more, joins);
    }

    /** The same pairing with a fresh dismissal set. */
    public PhoneState withDismissed(Dismissals dismissed) {
        return new PhoneState(phoneKey, pairing, settings, last, lastAtMillis,
                dismissed, order, more, joins);
    }

    // ---- JSON -------------------------------------------------------------------------

    private static Map<String, Object> pairingJson(Pairing pairing) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Stored as hex and read back through Primitives.hex.
        m.put("desktopKey", Primitives.toHex(pairing.desktopKey));
        m.put("addresses", new ArrayList<>(pairing.addresses));
        m.put("pairedAt", pairing.pairedAtMillis);
        m.put("pcName", pairing.pcName);
        // The user's name for the PC, written only when there is one.
        if (pairing.label != null) {
            m.put("label", pairing.label);
        }
        return m;
    }

    /** Reads a pairing back, or null if its fields are unusable — so one bad entry can't sink the rest. */
    private static Pairing pairingFrom(Object maybe) {
        try {
            // Anything that is not a JSON object reads as no pairing.
            if (!(maybe instanceof Map<?, ?> m)) {
                return null;
            }
            java.util.List<String> addrs = new ArrayList<>();
            for (Object a : Json.list(m, "addresses")) {
                // A non-string address throws ClassCastException, caught below, so the whole entry
                // is dropped.
                addrs.add((String) a);
            }
            // A missing pairedAt reads as 0.
            Long pairedAt = Json.lng(m, "pairedAt");
            return new Pairing(
                    Primitives.hex(Json.str(m, "desktopKey")), addrs,
                    pairedAt == null ? 0L : pairedAt,
                    m.get("pcName") instanceof String s ? s : null,
                    m.get("label") instanceof String label ? label : null);
        } catch (JsonException | IllegalArgumentException | ClassCastException
                 | NullPointerException e) {
            // Any of these failures drops only this entry; the callers go on with the rest.
            return null;
        }
    }

    /** Reads a carried PC back — its pairing plus its last snapshot (kept only if it still parses). */
    private static Pc pcFrom(Pairing pairing, Map<?, ?> m) {
        try {
            Object lastObj = m.get("last");
            Object atObj = m.get("lastAt");
            // The snapshot is kept only with both "last" and a Long "lastAt". Otherwise the PC
            // comes back without one.
            if (lastObj != null && atObj instanceof Long lastAt) {
                // Written back to bytes because LinkPayload.decode reads bytes, not a parsed tree.
                return new Pc(pairing, LinkPayload.decode(
                        Json.write(lastObj).getBytes(StandardCharsets.UTF_8)), lastAt);
            }
        } catch (PayloadException | JsonException | IllegalArgumentException e) {
            // an unreadable snapshot leaves this PC without one
        }
        return new Pc(pairing, null, 0L);
    }

    public String encode() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("v", (long) VERSION);
        root.put("phoneKey", Primitives.toHex(phoneKey));
        if (pairing != null) {
            root.put("pairing", pairingJson(pairing));
        }
        if (!more.isEmpty()) {
            java.util.List<Object> morePcs = new ArrayList<>();
            for (Pc pc : more) {
                Map<String, Object> node = pairingJson(pc.pairing);
                if (pc.last != null) {
                    try {
                        // Carried snapshots are stored like the shown one, without details and
                        // trail, so a reloaded snapshot lacks them.
                        node.put("last", Json.parse(new String(
                                pc.last.withoutDetails().withoutTrail().encode(), StandardCharsets.UTF_8)));
                        // lastAt is written only alongside a snapshot, which is what pcFrom
                        // expects.
                        node.put("lastAt", pc.lastAtMillis);
                    } catch (PayloadException ignored) {
                        // a snapshot that can't be encoded is left out
                    }
                }
                morePcs.add(node);
            }
            root.put("more", morePcs);
        }

        Map<String, Object> s = new LinkedHashMap<>();
        // decode reads this back clamped to 1..86 400 seconds.
        s.put("rotateSeconds", (long) settings.rotateSeconds);
        s.put("keepConnected", settings.keepConnected);
        s.put("allowScreenshots", settings.allowScreenshots);
        s.put("security", settings.security.toJson());
        s.put("options", settings.options.toJson());
        s.put("overlay", settings.overlay);
        // The dial's place, as fractions of the usable range (see {@link OverlayGeometry}).
        s.put("overlayX", settings.overlayX);
        s.put("overlayY", settings.overlayY);
        s.put("overlayMinimized", settings.overlayMinimized);
        // The theme is stored by its code, so renaming a code would lose stored choices.
        s.put("appearance", settings.appearance.code);
        Map<String, Object> al = new LinkedHashMap<>();
        PhoneAlerts.Rules a = settings.alerts;
        al.put("close", a.close());
        // Written as long and read back through whole(), which keeps only whole values under 1000
        // in size.
        al.put("closePct", (long) a.closePct());
        al.put("limit", a.limit());
        al.put("limitPct", (long) a.limitPct());
        al.put("pace", a.pace());
        al.put("needsYou", a.needsYou());
        s.put("alerts", al);
        // The notification prefs (see {@link NotifyPrefs}).
        s.put("notify", settings.notify.toJson());
        // The meter view's prefs (see {@link MeterPrefs}).
        s.put("meters", settings.meters.toJson());
        // The usage dial's prefs (see {@link OverlayPrefs}).
        s.put("dial", settings.dial.toJson());

        // The widget's prefs (see {@link WidgetPrefs}).
        s.put("widget", settings.widget.toJson());
        // The app's style (see {@link usagemonitor.core.Appearance}).
        s.put("style", settings.style.toJson());
        root.put("settings", s);
        // Empty dismissals are not written.
        if (!dismissed.entries().isEmpty()) {
            root.put("dismissed", dismissed.toJson());
        }
        // Only when there are any joins.
        if (!joins.equals(PcMerge.Joins.NONE)) {
            root.put("joins", joins.toJson());
        }
        if (order != null) {
            try {
                // Parsed into a tree so the order nests as a JSON object, not as a quoted string.
                root.put("order", Json.parse(new String(order.encode(), StandardCharsets.UTF_8)));
            } catch (JsonException ignored) {
                // an order that can't be written is left out
            }
        }
        // Only the snapshot without its details and trail (see {@link LinkPayload#withoutDetails}).
        if (last != null) {
            try {
                root.put("last", Json.parse(new String(
                        last.withoutDetails().withoutTrail().encode(), StandardCharsets.UTF_8)));
                root.put("lastAt", lastAtMillis);
            } catch (PayloadException ignored) {
                // a snapshot that can't be encoded is left out
            }
        }
        return Json.write(root);
    }

    /** Reconstructs the state from JSON, or a fresh unpaired one if it is unreadable. */
    public static PhoneState decode(String json, SecureRandom rng) {
        // Bytes that don't even parse as our JSON start over.
        Map<String, Object> root;
        try {
            // This also drops every setting: fresh gives a new key and the defaults.
            root = Json.parseObject(json);
        } catch (JsonException | IllegalArgumentException e) {
            return fresh(rng);
        }

        // A missing or unusable phone key starts over.
        byte[] phoneKey;
        try {
            String keyHex = Json.str(root, "phoneKey");
            phoneKey = keyHex == null ? null : Primitives.hex(keyHex);
            // A phone key must be 32 bytes, like a desktop key.
            if (phoneKey == null || phoneKey.length != 32) {
                return fresh(rng);
            }
            // Called only to reject a key it refuses; the result is thrown away.
            StaticKeys.fromPrivate(phoneKey);
        } catch (JsonException | IllegalArgumentException | NoiseException e) {
            return fresh(rng);
        }

        Pairing pairing = pairingFrom(root.get("pairing")); // null if absent OR unusable

        // The carried PCs, up to {@link #MAX_PCS} in all.
        java.util.List<Pc> more = new ArrayList<>();
        if (root.get("more") instanceof java.util.List<?> list) {
            for (Object o : list) {
                Pairing p = pairingFrom(o);
                // Skip unusable entries, the shown PC, and PCs already carried.
                boolean duplicate = p == null || p.samePc(pairing);
                for (Pc seen : more) {
                    duplicate |= p != null && seen.pairing.samePc(p);
                }
                // The cap counts the shown PC when there is one, so at most three are carried.
                // Without one, up to four are read, and the first is promoted below.
                if (duplicate || (pairing == null ? 0 : 1) + more.size() >= MAX_PCS) {
                    continue;
                }
                // The cast holds, because pairingFrom returns a pairing only for a Map.
                more.add(pcFrom(p, (Map<?, ?>) o));
            }
        }

        // The poller's knobs; any missing one keeps its default, so an older store still reads.
        Settings restored = Settings.DEFAULT;
        try {
            Map<String, Object> s = Json.obj(root, "settings");
            if (s != null) {
                Long sec = Json.lng(s, "rotateSeconds");
                restored = new Settings(
                        sec == null ? Rotation.DEFAULT_SECONDS : (int) Math.max(1L, Math.min(86_400L, sec)),
                        Boolean.TRUE.equals(Json.bool(s, "keepConnected")),
                        Boolean.TRUE.equals(Json.bool(s, "overlay")),
                        orDefault(Json.num(s, "overlayX"), 1.0),
                        orDefault(Json.num(s, "overlayY"), 0.3),
                        Boolean.TRUE.equals(Json.bool(s, "overlayMinimized")),
                        Appearance.of(s.get("appearance") instanceof String a ? a : null),
                        alerts(s),
                        // Without a notify block, the notify prefs follow the alert rules.
                        s.get("notify") instanceof Map<?, ?> nm ? NotifyPrefs.fromJson(nm) : null,
                        MeterPrefs.fromJson(s.get("meters")),
                        OverlayPrefs.fromJson(s.get("dial")),
                        usagemonitor.core.Appearance.fromJson(s.get("style")),
                        Boolean.TRUE.equals(Json.bool(s, "allowScreenshots")),
                        PhoneSecurity.fromJson(s.get("security")),
                        PhoneOptions.fromJson(s.get("options")),
                        WidgetPrefs.fromJson(s.get("widget")));
            }
        } catch (JsonException | IllegalArgumentException e) {
            // One failure drops every setting back to its default, not just the bad one.
            restored = Settings.DEFAULT;    // settings are best-effort
        }

        // The last snapshot — only with a PC paired, and only if it still parses.
        LinkPayload last = null;
        long lastAt = 0L;
        // The root snapshot belongs to the shown pairing. If that pairing failed to read, the
        // snapshot is not used.
        if (pairing != null) {
            try {
                Object lastObj = root.get("last");
                Long lastAtL = Json.lng(root, "lastAt");
                if (lastObj != null && lastAtL != null) {
                    last = LinkPayload.decode(Json.write(lastObj).getBytes(StandardCharsets.UTF_8));
                    lastAt = lastAtL;
                }
            } catch (PayloadException | JsonException | IllegalArgumentException e) {
                last = null;
                lastAt = 0L;
            }
        }

        // The order — only with a PC paired, and only if it still parses.
        NumberedOrder order = null;
        // The order, like the snapshot, is read only when the shown pairing was read.
        if (pairing != null && root.get("order") != null) {
            try {
                order = NumberedOrder.decode(Json.write(root.get("order"))
                        .getBytes(StandardCharsets.UTF_8));
            } catch (PayloadException | IllegalArgumentException e) {
                order = null;
            }
        }

        // Not filtered against the PCs read. With no pairing at all, the constructor sets them to
        // NONE.
        PcMerge.Joins joins = PcMerge.Joins.fromJson(root.get("joins"));

        // The promoted PC keeps its own snapshot. The root snapshot, order and dismissals are
        // dropped with the unusable shown pairing.
        if (pairing == null && !more.isEmpty()) {   // shown-first unusable, follow the next carried PC
            Pc first = more.remove(0);
            return new PhoneState(phoneKey, first.pairing, restored, first.last, first.lastAtMillis,
                    Dismissals.NONE, null, more, joins);
        }
        // The dismissals only mean something while a PC is paired (they're read against its stats).
        return new PhoneState(phoneKey, pairing, restored, last, lastAt,
                pairing == null ? Dismissals.NONE : Dismissals.fromJson(root.get("dismissed")),
                order, more, joins);
    }

    /**
     * The alert rules from a settings block, each held at its default when it is missing or the
     * wrong kind of value — so one damaged entry cannot take the rest down with it.
     */
    static PhoneAlerts.Rules alerts(Map<String, Object> settings) {
        // A missing block, or one that is not an object, gives every rule its default.
        if (!(settings.get("alerts") instanceof Map<?, ?> alerts)) {
            return PhoneAlerts.Rules.DEFAULT;
        }
        PhoneAlerts.Rules d = PhoneAlerts.Rules.DEFAULT;
        return new PhoneAlerts.Rules(
                flag(alerts, "close", d.close()),
                whole(alerts, "closePct", d.closePct()),
                flag(alerts, "limit", d.limit()),
                whole(alerts, "limitPct", d.limitPct()),
                flag(alerts, "pace", d.pace()),
                flag(alerts, "needsYou", d.needsYou()));
    }

    private static boolean flag(Map<?, ?> settings, String key, boolean fallback) {
        // Only a real boolean counts; "true" as text falls back.
        return settings.get(key) instanceof Boolean b ? b : fallback;
    }

    /** A whole number below 1000 in size from the store, or the fallback. */
    private static int whole(Map<?, ?> settings, String key, int fallback) {
        // For example, 85 and 85.0 read as 85, and -999 is kept, since only the size is bounded.
        // 85.5, 1000, -1000, NaN and infinity all fall back.
        return settings.get(key) instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                && Math.abs(n.doubleValue()) < 1_000 ? n.intValue() : fallback;
    }

    private static double orDefault(Double value, double fallback) {
        return value == null ? fallback : value;
    }

    @Override
    public String toString() {
        // Never print the key material.
        return "PhoneState[paired=" + (pairing != null) + "]";
    }

    /** Which face of the app to show — follow the system, or pick one. */
    public enum Appearance {
        /**
         * These codes are what the store holds.
         */
        AUTO("auto"), DARK("dark"), LIGHT("light");

        public final String code;

        Appearance(String code) {
            this.code = code;
        }

        /** The theme named by {@link #code} — anything unrecognised follows the system. */
        public static Appearance of(String code) {
            // A null code matches none and gives AUTO.
            for (Appearance a : values()) {
                if (a.code.equals(code)) {
                    return a;
                }
            }
            return AUTO;
        }

        /** Whether this choice means "dark", given whether the system is dark right now. */
        public boolean dark(boolean systemDark) {
            // AUTO follows the system; the other two ignore it.
            return this == AUTO ? systemDark : this == DARK;
        }
    }

    public static final class Settings {
        public final int rotateSeconds;
        public final boolean keepConnected;     // keep the connection open
        public final boolean overlay;           // show the floating usage meter
        /** The overlay's place, as fractions of the room the drag allows (see {@link OverlayGeometry}). */
        public final double overlayX;
        public final double overlayY;
        /** Whether the overlay is minimised. */
        public final boolean overlayMinimized;
        public final Appearance appearance;      // the theme — follow the system, or pick one
        /** The app's style; {@link usagemonitor.core.Appearance#DEFAULT} when none is set. */
        public final usagemonitor.core.Appearance style;
        /** Whether screenshots and screen recording are allowed over the whole app; off by default. */
        public final boolean allowScreenshots;
        /** The alert rules (see {@link PhoneAlerts}). */
        public final PhoneAlerts.Rules alerts;
        /** The notification prefs (see {@link NotifyPrefs}). */
        public final NotifyPrefs notify;
        /** The meter view's prefs (see {@link MeterPrefs}). */
        public final MeterPrefs meters;
        /** The usage dial's prefs (see {@link OverlayPrefs}). */
        public final OverlayPrefs dial;
        /** The widget's prefs (see {@link WidgetPrefs}). */
        public final WidgetPrefs widget;

        /** The phone's security settings (see {@link PhoneSecurity}). */
        public final PhoneSecurity security;
        /** Further phone options (see {@link PhoneOptions}). */
        public final PhoneOptions options;
        /**
         * Null alerts become Rules.DEFAULT. The remaining fields take their defaults down the
         * constructor chain.
         */
        public static final Settings DEFAULT =
                new Settings(Rotation.DEFAULT_SECONDS, false, false, 1.0, 0.3, false, Appearance.AUTO, null, NotifyPrefs.DEFAULT);

        /**
         * Each shorter constructor adds the next field at its default and passes on, ending at the
         * full constructor.
         */
        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    Appearance.AUTO);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, PhoneAlerts.Rules.DEFAULT);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, alerts, null);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts, NotifyPrefs notify) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, alerts, notify, MeterPrefs.DEFAULT);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts, NotifyPrefs notify,
                        MeterPrefs meters) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, alerts, notify, meters, OverlayPrefs.DEFAULT);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts, NotifyPrefs notify,
                        MeterPrefs meters, OverlayPrefs dial) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, alerts, notify, meters, dial,
                    usagemonitor.core.Appearance.DEFAULT);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts, NotifyPrefs notify,
                        MeterPrefs meters, OverlayPrefs dial,
                        usagemonitor.core.Appearance style) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, alerts, notify, meters, dial, style, false);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts, NotifyPrefs notify,
                        MeterPrefs meters, OverlayPrefs dial,
                        usagemonitor.core.Appearance style, boolean allowScreenshots) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, alerts, notify, meters, dial, style, allowScreenshots,
                    PhoneSecurity.DEFAULT);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts, NotifyPrefs notify,
                        MeterPrefs meters, OverlayPrefs dial,
                        usagemonitor.core.Appearance style, boolean allowScreenshots,
                        PhoneSecurity security) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, alerts, notify, meters, dial, style, allowScreenshots, security,
                    PhoneOptions.DEFAULT);
        }

        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts, NotifyPrefs notify,
                        MeterPrefs meters, OverlayPrefs dial,
                        usagemonitor.core.Appearance style, boolean allowScreenshots,
                        PhoneSecurity security, PhoneOptions options) {
            this(rotateSeconds, keepConnected, overlay, overlayX, overlayY, overlayMinimized,
                    appearance, alerts, notify, meters, dial, style, allowScreenshots, security,
                    options, null);
        }

        /** Every field, with null meaning a thing's default. */
        public Settings(int rotateSeconds, boolean keepConnected, boolean overlay,
                        double overlayX, double overlayY, boolean overlayMinimized,
                        Appearance appearance, PhoneAlerts.Rules alerts, NotifyPrefs notify,
                        MeterPrefs meters, OverlayPrefs dial,
                        usagemonitor.core.Appearance style, boolean allowScreenshots,
                        PhoneSecurity security, PhoneOptions options,
                        WidgetPrefs widget) {
            this.widget = widget == null ? WidgetPrefs.DEFAULT : widget;
            this.options = options == null ? PhoneOptions.DEFAULT : options;
            this.security = security == null ? PhoneSecurity.DEFAULT : security;
            this.allowScreenshots = allowScreenshots;
            this.style = style == null ? usagemonitor.core.Appearance.DEFAULT : style;
            this.meters = meters == null ? MeterPrefs.DEFAULT : meters;
            this.dial = dial == null ? OverlayPrefs.DEFAULT : dial;
            // Set before notify below, which reads this.alerts.
            this.alerts = alerts == null ? PhoneAlerts.Rules.DEFAULT : alerts;
            // Without notify prefs of their own, they follow the alert rules.
            this.notify = notify != null ? notify
                    : this.alerts.equals(PhoneAlerts.Rules.DEFAULT)
                            ? NotifyPrefs.DEFAULT : this.alerts.prefs();
            this.appearance = appearance == null ? Appearance.AUTO : appearance;
            // Stored values always pass through Rotation.clamp, and the overlay places through
            // OverlayGeometry.clamp01, whoever builds the settings.
            this.rotateSeconds = Rotation.clamp(rotateSeconds);
            this.keepConnected = keepConnected;
            this.overlay = overlay;
            this.overlayX = OverlayGeometry.clamp01(overlayX);
            this.overlayY = OverlayGeometry.clamp01(overlayY);
            this.overlayMinimized = overlayMinimized;
        }

        public Settings withRotation(int seconds) {
            return new Settings(seconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** Any subset of the poller's switches; null leaves a setting as it is. */
        public Settings withSwitches(Boolean keepConnected, Boolean overlay) {
            // A null Boolean keeps the held value, so one switch can change without the other.
            return new Settings(rotateSeconds,
                    keepConnected == null ? this.keepConnected : keepConnected,
                    overlay == null ? this.overlay : overlay,
                    overlayX, overlayY, overlayMinimized, appearance, alerts, notify, meters,
                    dial, style, allowScreenshots, security, options, widget);
        }

        /** The dial's place and minimised state, as one write. */
        public Settings withDialPlace(double overlayX, double overlayY, boolean minimized) {
            // Place and minimised state change in one new Settings, not two.
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    minimized, appearance, alerts, notify, meters, dial, style, allowScreenshots,
                    security, options, widget);
        }

        public Settings withAppearance(Appearance appearance) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** New alert rules, with the notify prefs they imply (null for both means the defaults). */
        public Settings withAlerts(PhoneAlerts.Rules alerts) {
            // The notify prefs are replaced by those the rules imply, so earlier notify edits are
            // not kept. Null gives the defaults for both.
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, alerts == null ? null : alerts.prefs(), meters, dial,
                    style, allowScreenshots, security, options, widget);
        }

        /** New notification prefs (see {@link NotifyPrefs}). */
        public Settings withNotify(NotifyPrefs notify) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** New meter view prefs (see {@link MeterPrefs}). */
        public Settings withMeters(MeterPrefs meters) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** A new app style (see {@link usagemonitor.core.Appearance}). */
        public Settings withStyle(usagemonitor.core.Appearance style) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** Whether the whole app may be captured (see {@link #allowScreenshots}). */
        public Settings withScreenshots(boolean allowScreenshots) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** New security settings (see {@link PhoneSecurity}). */
        public Settings withSecurity(PhoneSecurity security) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** New options (see {@link PhoneOptions}). */
        public Settings withOptions(PhoneOptions options) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** New dial prefs (see {@link OverlayPrefs}). */
        public Settings withDial(OverlayPrefs dial) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }

        /** The widget's prefs (see {@link WidgetPrefs}). */
        public Settings withWidget(WidgetPrefs widget) {
            return new Settings(rotateSeconds, keepConnected, overlay, overlayX, overlayY,
                    overlayMinimized, appearance, alerts, notify, meters, dial, style,
                    allowScreenshots, security, options, widget);
        }
    }
}
