package usagemonitor.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Which meter each card leads with, plus which meter (or tile) a card shows
 *  small beside the main one, stored by card name. Unknown entries are
 *  ignored when read, so a damaged file only loses those entries. */
public final class MeterPrefs {

    /** A meter the user can lead a card with, keyed by a stable code. */
    public enum Meter {
        FIVE_HOUR("h5", "5-hour"),
        WEEKLY("d7", "Weekly"),
        CONTEXT("ctx", "Context");

        public final String code;
        public final String label;

        Meter(String code, String label) {
            this.code = code;
            this.label = label;
        }

        /** The other side of the pair — the one a press swaps in. */
        public Meter other() {
            // Context is not a limit, so it maps to the 5-hour limit, as the weekly one does.
            return this == FIVE_HOUR ? WEEKLY : FIVE_HOUR;
        }

        /**
         * Null, a non-string or an unknown code gives null; callers treat that as "skip".
         */
        static Meter of(Object code) {
            for (var m : values())
                if (m.code.equals(code)) return m;
            return null;
        }
    }

    /** The two limits, 5-hour first. Context is offered separately, see
     *  {@link #offered}. */
    public static final List<Meter> LIMITS = List.of(Meter.FIVE_HOUR, Meter.WEEKLY);

    /** Nothing stored yet: every card leads with the 5-hour limit. */
    public static final MeterPrefs DEFAULT = new MeterPrefs(Meter.FIVE_HOUR, Map.of(), Map.of(), Map.of(), 0L);

    public final Meter main;
    private final Map<String, Meter> cards;
    private final Map<String, Meter> smalls;
    private final Map<String, String> tiles;
    public final long changedAt;

    /** The limits a card may show — the two, or just the weekly for the
     *  models that have no 5-hour limit to show. */
    public static List<Meter> limits(boolean hasFiveHour) {
        return hasFiveHour ? LIMITS : List.of(Meter.WEEKLY);
    }

    /**
     * Every map is filtered and copied into an unmodifiable one. Null or empty names, invalid
     * tiles and null meters are dropped, so every instance holds only usable entries.
     */
    private MeterPrefs(Meter main, Map<String, Meter> cards,
            Map<String, Meter> smalls, Map<String, String> tiles, long changedAt) {
        var t = new LinkedHashMap<String, String>();
        tiles.forEach((name, tile) -> {
            if (name != null && !name.isEmpty() && tileName(tile)) t.put(name, tile);
        });
        this.tiles = Collections.unmodifiableMap(t);

        var s = new LinkedHashMap<String, Meter>();
        smalls.forEach((name, meter) -> {
            if (name != null && !name.isEmpty() && meter != null) s.put(name, meter);
        });
        this.smalls = Collections.unmodifiableMap(s);

        // This must be set before the cards are filtered, because that filter compares against
        // this.main.
        this.main = main == null ? Meter.FIVE_HOUR : main;
        // A card that shows the default stores no override, so only real
        // changes are kept.
        var c = new LinkedHashMap<String, Meter>();
        cards.forEach((name, meter) -> {
            // A card whose leader equals the main meter is dropped, so swapped() lists only real
            // overrides.
            if (name != null && !name.isEmpty() && meter != null && meter != this.main)
                c.put(name, meter);
        });
        this.cards = Collections.unmodifiableMap(c);
        // A negative time is stored as 0, the same as "never changed".
        this.changedAt = Math.max(0, changedAt);
    }

    /** Which meter leads this card. A stored choice always wins over the
     *  main one. */
    public Meter mainFor(String card) {
        return cards.getOrDefault(card, main);
    }

    /** The meters a card may really show — minus the 5-hour limit for a
     *  model that has none, and minus context where it is not reported. */
    public static List<Meter> offered(boolean hasFiveHour, boolean hasContext) {
        var out = new ArrayList<Meter>();
        if (hasFiveHour) out.add(Meter.FIVE_HOUR);
        out.add(Meter.WEEKLY);
        // Context is offered only when the card can show it.
        if (hasContext) out.add(Meter.CONTEXT);
        return List.copyOf(out);
    }

    /** What a card will really lead with: a leader the card cannot show
     *  falls back to the 5-hour limit, or the weekly one without it. */
    public Meter shownFor(String card, boolean hasFiveHour, boolean hasContext) {
        var m = mainFor(card);
        if (m == Meter.CONTEXT && !hasContext) return hasFiveHour ? Meter.FIVE_HOUR : Meter.WEEKLY;
        if (m == Meter.FIVE_HOUR && !hasFiveHour) return hasFiveHour ? Meter.FIVE_HOUR : Meter.WEEKLY;
        return m;
    }

    /** A button press: the card leads with this meter from now on. */
    public MeterPrefs choose(String card, Meter meter, long now) {
        var c = new LinkedHashMap<>(cards);
        // Choosing the main meter removes the card's override, because the constructor drops it.
        c.put(Objects.requireNonNull(card), Objects.requireNonNull(meter));
        return with(main, c, now);
    }

    private MeterPrefs with(Meter m, Map<String, Meter> c, long now) {
        // Small meters and tiles carry over unchanged.
        return new MeterPrefs(m, c, smalls, tiles, now);
    }

    /** Which meter sits small beside the big one, or {@code null} for none.
     *  A stored choice wins when the card offers it and it differs from the
     *  big one. Otherwise a context leader is paired with a limit, and a
     *  limit with the other limit when the card has a 5-hour one. */
    public Meter smallFor(String card, boolean hasFiveHour, boolean hasContext) {
        var shown = shownFor(card, hasFiveHour, hasContext);
        var s = smalls.get(card);
        // A stored small equal to the leader is ignored rather than showing one meter twice. This
        // can happen after the leader changes.
        if (s != null && s != shown && offered(hasFiveHour, hasContext).contains(s))
            return s;
        // A context leader has no pair of its own, so a limit sits beside it.
        if (shown == Meter.CONTEXT) return hasFiveHour ? Meter.FIVE_HOUR : Meter.WEEKLY;
        // Without a 5-hour limit only the weekly one is left, so the slot is empty. For example, a
        // weekly leader with a 5-hour limit gets the 5-hour limit small.
        return hasFiveHour ? shown.other() : null;
    }

    /** Stores both slots of one card at once. */
    private MeterPrefs sides(String card, Meter big, Meter small, long now) {
        var c = new LinkedHashMap<>(cards);
        // If big equals the main meter, the constructor drops this entry again.
        c.put(Objects.requireNonNull(card), big);
        var s = new LinkedHashMap<>(smalls);
        s.put(card, small);
        return new MeterPrefs(main, c, s, tiles, now);
    }

    /** Puts this meter big; if it was the small one, the old big one takes
     *  its place. */
    public MeterPrefs chooseBig(String card, Meter big, boolean hasFiveHour, boolean hasContext, long now) {
        var oldBig = shownFor(card, hasFiveHour, hasContext);
        var oldSmall = smallFor(card, hasFiveHour, hasContext);
        // Choosing the current small meter as big swaps the two. Any other choice changes only the
        // leader.
        return big == oldSmall
                ? sides(card, big, oldBig, now)
                : choose(card, big, now);
    }

    /**
     * Whether the small slot is empty when nothing is stored: a card with no
     * 5-hour limit that does not lead with context.
     */
    public boolean emptyByDefault(String card, boolean hasFiveHour, boolean hasContext) {
        // The false is exact here, since the first test already requires no 5-hour limit.
        return !hasFiveHour && shownFor(card, false, hasContext) != Meter.CONTEXT;
    }

    /** A press on the small cell sets the small slot. Choosing the meter
     *  that is already big swaps the two instead. A stored tile is dropped
     *  first. */
    public MeterPrefs chooseSmall(String card, Meter small, boolean hasFiveHour, boolean hasContext, long now) {
        // The tile is dropped before the meter is applied. The recursion runs once, since the new
        // instance has no tile. Even a clearing press returns that new instance, so the tile is
        // gone either way.
        if (tiles.containsKey(card)) {
            var t = new LinkedHashMap<>(tiles);
            t.remove(card);
            return new MeterPrefs(main, cards, smalls, t, now).chooseSmall(card, small, hasFiveHour, hasContext, now);
        }
        // Clearing the slot only drops a stored choice, and only where the
        // default is already empty.
        if (small == null) {
            // Where the default is non-empty, removing the stored choice would bring a meter back,
            // so nothing changes.
            if (!smalls.containsKey(card) || !emptyByDefault(card, hasFiveHour, hasContext)) return this;
            var s = new LinkedHashMap<>(smalls);
            s.remove(card);
            return new MeterPrefs(main, cards, s, tiles, now);
        }
        var shown = shownFor(card, hasFiveHour, hasContext);
        var old = smallFor(card, hasFiveHour, hasContext);
        // Only a different meter the card offers changes anything.
        if (small == old || !offered(hasFiveHour, hasContext).contains(small)) return this;
        if (small == shown)
            // The big meter chosen as small: the old small one goes big.
            return old == null ? this : sides(card, old, shown, now);
        var s = new LinkedHashMap<>(smalls);
        s.put(card, small);
        return new MeterPrefs(main, cards, s, tiles, now);
    }

    /** A press on the small cell names the tile the card shows instead of a
     *  meter. */
    public MeterPrefs chooseSmallTile(String card, String tile, long now) {
        // An invalid card or tile returns the same instance and does not touch changedAt.
        if (card == null || card.isEmpty() || !tileName(tile)) return this;
        // Choosing the tile already stored is a no-op and keeps changedAt.
        if (tile.equals(tiles.get(card))) return this;
        var t = new LinkedHashMap<>(tiles);
        t.put(card, tile);
        return new MeterPrefs(main, cards, smalls, t, now);
    }

    /** The tile a card shows in the small cell, only while that tile is among
     *  the active ones. The choice itself stays stored either way. */
    public String smallTileFor(String card, Collection<String> active) {
        var t = tiles.get(card);
        // If the tile is not active, null is returned, but the stored choice stays for when the
        // tile comes back.
        return t != null && active.contains(t) ? t : null;
    }

    /** A tile name must be a string that passes {@link OtherUsage#nameProblem}. */
    private static boolean tileName(Object o) {
        // The pattern match rejects null and anything that is not a String.
        return o instanceof String s && OtherUsage.nameProblem(s) == null;
    }

    /** Drops every stored tile choice. */
    public MeterPrefs withoutTiles() {
        // changedAt is kept, so this does not make the result win in newer().
        return tiles.isEmpty() ? this : new MeterPrefs(main, cards, smalls, Map.of(), changedAt);
    }

    /** Swaps the big and small meters of a card. Nothing happens when the
     *  card has no small meter. */
    public MeterPrefs swapSides(String card, boolean hasFiveHour, boolean hasContext, long now) {
        var small = smallFor(card, hasFiveHour, hasContext);
        return small == null ? this
                : sides(card, small, shownFor(card, hasFiveHour, hasContext), now);
    }

    /** Drops every stored small meter and tile; leaders are untouched. */
    public MeterPrefs withoutSmall() {
        return smalls.isEmpty() && tiles.isEmpty() ? this
                : new MeterPrefs(main, cards, Map.of(), Map.of(), changedAt);
    }

    /** For when context cannot be shown: a context leader becomes the
     *  5-hour limit and context small meters are dropped. */
    public MeterPrefs withoutContext() {
        // The same instance is returned when context appears nowhere.
        if (main != Meter.CONTEXT && !cards.containsValue(Meter.CONTEXT) && !smalls.containsValue(Meter.CONTEXT))
            return this;
        var m = main == Meter.CONTEXT ? Meter.FIVE_HOUR : main;
        var c = new LinkedHashMap<String, Meter>();
        // When the new main is the 5-hour limit, a context leader mapped to it is dropped again by
        // the constructor.
        cards.forEach((name, leader) -> c.put(name, leader == Meter.CONTEXT ? Meter.FIVE_HOUR : leader));
        var s = new LinkedHashMap<>(smalls);
        // Tiles and changedAt are left as they were.
        s.values().removeIf(meter -> meter == Meter.CONTEXT);
        return new MeterPrefs(m, c, s, tiles, changedAt);
    }

    /** The cards whose stored leader differs from the main one. */
    public Set<String> swapped() {
        // This is an unmodifiable view; every key's leader differs from main.
        return cards.keySet();
    }

    /** The main meter when there is no 5-hour limit and it is not context;
     *  otherwise the given one. */
    public Meter mainAfter(Meter keyless, boolean hasFiveHour) {
        return !hasFiveHour && main != Meter.CONTEXT ? main : keyless;
    }

    /** Sets the main meter and drops every per-card leader. */
    public MeterPrefs withMain(Meter m, long now) {
        // Small meters and tiles are kept; only leaders are reset.
        return with(Objects.requireNonNull(m), Map.of(), now);
    }

    /** Flips one card between the two limits. */
    public MeterPrefs swap(String card, long now) {
        var c = new LinkedHashMap<>(cards);
        // A context leader flips to the 5-hour limit. If that equals main, the override
        // disappears.
        c.put(Objects.requireNonNull(card), mainFor(card).other());
        return with(main, c, now);
    }

    /** Narrows the stored choices to the cards that still exist. */
    public MeterPrefs onlyFor(Collection<String> names) {
        var c = new LinkedHashMap<>(cards);
        // Copying into a HashSet makes each retainAll lookup constant time.
        c.keySet().retainAll(new HashSet<>(names));
        var s = new LinkedHashMap<>(smalls);
        s.keySet().retainAll(new HashSet<>(names));
        var t = new LinkedHashMap<>(tiles);
        t.keySet().retainAll(new HashSet<>(names));
        // The same instance when nothing was stale, so callers can tell a
        // real change from a no-op without comparing maps themselves.
        return c.size() == cards.size() && s.size() == smalls.size() && t.size() == tiles.size()
                ? this : new MeterPrefs(main, c, s, t, changedAt);
    }

    /** Moves every choice a renamed card had onto its new name — the leader,
     *  the small meter and the tile. */
    public MeterPrefs renamed(String from, String to) {
        // An unknown name, or a rename to itself, returns the same instance.
        if (from == null || to == null || from.equals(to)) return this;
        if (!cards.containsKey(from) && !smalls.containsKey(from) && !tiles.containsKey(from))
            return this;
        return new MeterPrefs(main, renamed(cards, from, to), renamed(smalls, from, to),
                renamed(tiles, from, to), changedAt);
    }

    private static <V> Map<String, V> renamed(Map<String, V> in, String from, String to) {
        // The input is returned as is; the constructor copies it anyway.
        if (!in.containsKey(from)) return in;
        final var kept = new LinkedHashMap<String, V>();
        // An old entry under the new name gives way to the moved one.
        in.forEach((name, value) -> { if (!name.equals(to)) kept.put(name.equals(from) ? to : name, value); });
        return kept;
    }

    /** Whichever of two sets changed last. */
    public static MeterPrefs newer(MeterPrefs a, MeterPrefs b) {
        // On a tie, or when b is null, a wins.
        return b != null && b.changedAt > a.changedAt ? b : a;
    }

    /**
     * cards is always written, while small and smallTile only when non-empty. fromJson reads a
     * missing key as empty.
     */
    public Map<String, Object> toJson() {
        var json = new LinkedHashMap<String, Object>();
        json.put("main", main.code);
        var c = new LinkedHashMap<String, Object>();
        cards.forEach((name, meter) -> c.put(name, meter.code));
        json.put("cards", c);
        if (!smalls.isEmpty()) {
            var s = new LinkedHashMap<String, Object>();
            smalls.forEach((name, meter) -> s.put(name, meter.code));
            json.put("small", s);
        }
        if (!tiles.isEmpty()) json.put("smallTile", new LinkedHashMap<>(tiles));
        json.put("changedAt", changedAt);
        return json;
    }

    public static MeterPrefs fromJson(Object value) {
        // Anything other than a map gives the defaults.
        if (!(value instanceof Map<?, ?> json)) return DEFAULT;
        // An unknown main code gives null, which the constructor turns into the 5-hour limit. A
        // changedAt that is not a Long, such as an Integer, reads as 0.
        return new MeterPrefs(Meter.of(json.get("main")),
                codes(json.get("cards")),
                codes(json.get("small")),
                names(json.get("smallTile")),
                json.get("changedAt") instanceof Long t ? t : 0L);
    }

    private static Map<String, String> names(Object value) {
        var out = new LinkedHashMap<String, String>();
        if (value instanceof Map<?, ?> raw)
            raw.forEach((k, v) -> {
                // Entries with a non-string key or an invalid tile are skipped. Empty names are
                // removed later by the constructor.
                if (k instanceof String name && tileName(v)) out.put(name, (String) v);
            });
        return out;
    }

    private static Map<String, Meter> codes(Object value) {
        var out = new LinkedHashMap<String, Meter>();
        if (value instanceof Map<?, ?> raw)
            raw.forEach((name, code) -> {
                // Entries with a non-string key or an unknown code are skipped.
                if (name instanceof String n && Meter.of(code) != null)
                    out.put(n, Meter.of(code));
            });
        return out;
    }

    /** Whether this is one of the meter codes. */
    public static boolean isCode(Object code) {
        return Meter.of(code) != null;
    }

    @Override
    public boolean equals(Object o) {
        // changedAt takes part, so the same choices saved at different times are not equal.
        return o instanceof MeterPrefs other && other.main == main && other.cards.equals(cards)
                && other.smalls.equals(smalls) && other.tiles.equals(tiles) && other.changedAt == changedAt;
    }

    @Override
    public int hashCode() {
        return Objects.hash(main, cards, smalls, tiles, changedAt);
    }

    @Override
    public String toString() {
        return "MeterPrefs" + toJson();
    }
}
