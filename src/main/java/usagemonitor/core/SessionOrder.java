package usagemonitor.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The user's say in which session sits where: the pinned keys, the mode, and the user's own order
 * of the unpinned keys.
 *
 * <p>Pins take the top in the order they were pinned; the rest follow either the order given to
 * {@link #arrange} or, under {@link Mode#MY_ORDER}, {@link #mine} first. Keys that are not present
 * are kept, not thrown away.
 */
public record SessionOrder(Mode mode, List<String> pins, List<String> mine) {

    /** How the unpinned sessions are arranged. */
    public enum Mode {
        /** Pins on top; the rest in the order they are given. */
        AUTOMATIC,
        /** Pins on top; then the user's own order ({@code mine}); then the rest. */
        MY_ORDER
    }

    /** The most keys each list holds, and the longest a key may be. */
    public static final int MAX = 100;
    public static final int MAX_KEY = 100;

    /** No say made: automatic order, nothing pinned. */
    public static final SessionOrder NONE = new SessionOrder(Mode.AUTOMATIC, List.of(), List.of());

    /**
     * Both lists are de-duplicated and cut to MAX here, so every instance keeps that limit. Keys
     * are not checked against isKey here; fromText checks them.
     */
    public SessionOrder(Mode mode, List<String> pins, List<String> mine) {
        this.mode = mode;
        this.pins = last(pins);
        this.mine = last(mine);
    }

    /** The keys de-duplicated (first occurrence kept), and only the last {@link #MAX} of them. */
    private static List<String> last(List<String> keys) {
        // With 105 distinct keys, the first 5 are dropped, so the oldest pin goes when a new one
        // is added at the end. A null key throws, because List.copyOf rejects nulls.
        List<String> unique = List.copyOf(new LinkedHashSet<>(keys));
        return unique.size() <= MAX ? unique : unique.subList(unique.size() - MAX, unique.size());
    }

    public boolean pinned(String key) {
        return pins.contains(key);
    }

    /**
     * Arrange {@code items} by the say. Pins first, in the order they were pinned; then, under
     * {@link Mode#MY_ORDER}, the keys of {@link #mine}; then everything else in the order
     * {@code items} already has it. A key the say names but {@code items} does not hold is skipped.
     */
    public <T> List<T> arrange(List<T> items, Function<T, String> key) {
        List<T> out = new ArrayList<>();
        // Each wanted key takes only the first item not yet placed that has it. Other items with
        // the same key fall through to the rest.
        boolean[] placed = new boolean[items.size()];
        List<String> wanted = new ArrayList<>(pins);
        if (mode == Mode.MY_ORDER) {
            // Pinned keys are skipped so that a second item with the same key is not pulled up as
            // well.
            for (String k : mine) if (!pins.contains(k)) wanted.add(k);
        }
        for (String k : wanted) {
            for (int i = 0; i < items.size(); i++) {
                if (!placed[i] && key.apply(items.get(i)).equals(k)) {
                    placed[i] = true;
                    out.add(items.get(i));
                    break;
                }
            }
        }
        // Everything not placed keeps the order it had in items.
        for (int i = 0; i < items.size(); i++) if (!placed[i]) out.add(items.get(i));
        return out;
    }

    /** The same say with this session pinned at the end of the pins and dropped from
     * {@link #mine}. Already pinned, or not a valid key, leaves the say as it is. */
    public SessionOrder pin(String key, List<String> shown) {
        if (pins.contains(key) || !isKey(key)) return this;
        List<String> next = new ArrayList<>(pins);
        next.add(key);
        List<String> nextMine = new ArrayList<>(mine);
        nextMine.remove(key);
        return new SessionOrder(mode, next, nextMine);
    }

    /**
     * The same say with this session unpinned. Under {@link Mode#MY_ORDER} it goes to the top of
     * {@link #mine}, followed by the other unpinned keys in the order {@code shown} has them.
     */
    public SessionOrder unpin(String key, List<String> shown) {
        if (!pins.contains(key)) return this;
        List<String> nextPins = new ArrayList<>(pins);
        nextPins.remove(key);
        List<String> nextMine = new ArrayList<>(mine);
        nextMine.remove(key);
        if (mode == Mode.MY_ORDER) {
            // Putting the shown order in front means that, after de-duplication in the
            // constructor, it wins over the old order of mine. For example, shown [P, a, b] with
            // mine [b, c] gives [P, a, b, c] after unpinning P.
            nextMine.addAll(0, rest(shown, key));
            nextMine.remove(key);
            nextMine.add(0, key);
        }
        return new SessionOrder(mode, nextPins, nextMine);
    }

    /** The same say under another mode; pins and {@link #mine} are kept as they are. */
    public SessionOrder withMode(Mode mode) {
        return mode == this.mode ? this : new SessionOrder(mode, pins, mine);
    }

    /** Up one place within its own group (the pins, or the rest). */
    public SessionOrder moveUp(String key, List<String> shown) {
        int at = shown.indexOf(key);
        // A slot of -1, or one past the end, is clamped by moveTo to the ends of the key's own
        // group.
        return at < 0 ? this : moveTo(key, at - 1, shown);
    }

    public SessionOrder moveDown(String key, List<String> shown) {
        int at = shown.indexOf(key);
        return at < 0 ? this : moveTo(key, at + 1, shown);
    }

    /**
     * Place {@code key} at {@code slot} of {@code shown}, kept within its own group: among the pins
     * if it is pinned, otherwise among the rest (which switches the mode to {@link Mode#MY_ORDER}).
     * Entries of {@code shown} that are not valid keys take no slot.
     *
     * <p>Returns {@code this} when the key is not among {@code shown} or does not move.
     */
    public SessionOrder moveTo(String key, int slot, List<String> shown) {
        if (!shown.contains(key) || !isKey(key)) return this;
        List<String> group = new ArrayList<>();
        {
            List<String> drawn = new ArrayList<>();
            for (int i = 0; i < shown.size(); i++) {
                if (isKey(shown.get(i))) drawn.add(shown.get(i));
                else if (i < slot) slot--; // an invalid key above the slot takes no place
            }
            for (String k : drawn) if (pins.contains(k) == pins.contains(key)) group.add(k);
            // This assumes every shown pin is drawn above the rest. For example, in [p1, p2, a,
            // b], moving b to slot 2 becomes group slot 0, which puts it before a.
            int offset = pins.contains(key) ? 0 : drawn.size() - group.size(); // the pins drawn above the rest
            slot -= offset;
        }
        // The group always holds the key itself, so its size is at least 1.
        slot = Math.max(0, Math.min(group.size() - 1, slot));
        int from = group.indexOf(key);
        // When the key does not move, the mode stays as it was.
        if (slot == from) return this;
        group.remove(from);
        group.add(slot, key);
        if (pins.contains(key)) {
            List<String> next = new ArrayList<>(group);
            // Pins that are not shown go after the rearranged ones, keeping their relative order.
            for (String k : pins) if (!next.contains(k)) next.add(k);
            return new SessionOrder(mode, next, mine);
        } else {
            List<String> next = new ArrayList<>(group);
            // Keys of mine that are not shown follow the shown rest.
            for (String k : mine) if (!next.contains(k)) next.add(k);
            return new SessionOrder(Mode.MY_ORDER, pins, next); // arranging is choosing
        }
    }

    private List<String> rest(List<String> shown, String pin) {
        List<String> out = new ArrayList<>();
        for (String k : shown) if (!pins.contains(k) && !k.equals(pin) && isKey(k)) out.add(k);
        return out;
    }

    /**
     * The same say with every key not in {@code kept} dropped from it, pins and order alike. An
     * empty {@code kept} leaves the say as it is. Returns {@code this} when nothing is dropped.
     */
    public SessionOrder keepOnly(Set<String> kept) {
        // An empty set never clears the pins or the order.
        if (kept.isEmpty()) {
            return this;
        }
        List<String> nextPins = new ArrayList<>(pins);
        nextPins.retainAll(kept);
        List<String> nextMine = new ArrayList<>(mine);
        nextMine.retainAll(kept);
        // retainAll only removes, so equal sizes mean nothing was dropped.
        return nextPins.size() == pins.size()
                && nextMine.size() == mine.size() ? this : new SessionOrder(mode, nextPins, nextMine);
    }

    /**
     * {@code 1|<auto or mine>|<pins>|<mine>}: comma-separated keys in the last two fields, empty
     * meaning none.
     */
    public String toText() {
        // For example, MY_ORDER with pins [a, b] and nothing in mine gives "1|mine|a,b|". Text
        // only reads back when every key passes isKey.
        return "1|" + (mode == Mode.MY_ORDER ? "mine" : "auto") + "|"
                + String.join(",", pins) + "|" + String.join(",", mine);
    }

    /** Reads {@link #toText}'s format; anything malformed gives {@link #NONE}. */
    public static SessionOrder fromText(String text) {
        if (text == null) return NONE;
        // The limit of -1 keeps trailing empty fields, so "1|auto||" still splits into four
        // fields.
        String[] fields = text.split("\\|", -1);
        if (fields.length != 4 || !fields[0].equals("1")
                || !fields[1].equals("auto") && !fields[1].equals("mine")) return NONE;
        List<String> pins = keys(fields[2]);
        List<String> mine = keys(fields[3]);
        if (pins == null || mine == null) return NONE;
        return new SessionOrder(
                fields[1].equals("mine") ? Mode.MY_ORDER : Mode.AUTOMATIC, pins, mine);
    }

    /** The keys of one field, or {@code null} for an invalid or repeated key or too many keys. */
    private static List<String> keys(String field) {
        List<String> out = new ArrayList<>();
        // An empty field means no keys. Splitting it would otherwise yield one empty key, which
        // isKey rejects.
        if (field.isEmpty()) return out;
        Set<String> seen = new HashSet<>();
        // Empty entries are kept, so "a,,b" or a trailing comma fails on the empty key.
        for (String k : field.split(",", -1)) {
            if (!isKey(k) || !seen.add(k)) return null;
            out.add(k);
        }
        // Unlike the constructor, which cuts to the last MAX, text holding more than MAX keys is
        // rejected outright.
        return out.size() > MAX ? null : out;
    }

    /** A key is printable text that cannot malform the format around it. */
    public static boolean isKey(String key) {
        if (key == null || key.isEmpty() || key.length() > MAX_KEY) return false;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // This rejects space, control characters up to 0x20, DEL and both separators.
            // Characters above 0x7F pass.
            if (c <= 0x20 || c == '|' || c == ',' || c == 0x7F) return false;
        }
        return true;
    }
}
