package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The user's preferences for the floating overlay, as one value. The bubble composes its panel by
 * {@link #pick picking} from the accounts, ordering and hiding the current refresh snapshot and
 * drawing what is left in the chosen {@link Layout}.
 */
public final class OverlayPrefs {

    /** How the bubble's opened panel lays out the pinned accounts. */
    public enum Layout {
        ROTATE("rotate", "Rotate"), STACKED("stacked", "Stacked");
        public final String code, label;
        Layout(String code, String label) { this.code = code; this.label = label; }
        /**
         * Any code that matches no constant, including null or a non-string, falls back to ROTATE,
         * so a stored value from an unknown layout still loads.
         */
        static Layout of(Object code) {
            for (Layout l : values()) if (l.code.equals(code)) return l;
            return ROTATE;
        }
    }

    public static final OverlayPrefs DEFAULT =
            new OverlayPrefs(Layout.ROTATE, List.of(), Set.of(), 100, 100, false);

    /** Size of the chip and panel, as a percentage of their default scale. */
    public static final int MIN_SIZE = 70, MAX_SIZE = 160;

    /** Opacity of the chip and panel background, as a percentage. */
    public static final int MIN_OPACITY = 40, MAX_OPACITY = 100;

    public final Layout layout;
    /** Pinned in this order; anything not listed sorts after, in roster order. */
    public final List<String> order;
    public final Set<String> hidden;

    /** Chip and panel scale, percent. */
    public final int sizePct;

    /** Chip and panel background opacity, percent. */
    public final int opacityPct;

    /** Hide the bubble itself while a full-screen app is in front. */
    public final boolean hideFullScreen;

    public OverlayPrefs(Layout layout, List<String> order, Set<String> hidden,
                        int sizePct, int opacityPct, boolean hideFullScreen) {
        // A null layout becomes ROTATE, so layout is never null afterwards.
        this.layout = layout == null ? Layout.ROTATE : layout;
        // Duplicate aliases are dropped and the first occurrence keeps its place. Neither order
        // nor its elements may be null, because List.copyOf rejects nulls.
        this.order = List.copyOf(new LinkedHashSet<>(order));
        this.hidden = Collections.unmodifiableSet(new LinkedHashSet<>(hidden));
        // Out-of-range sizes are clamped, not rejected: 200 becomes 160 and 50 becomes 70.
        this.sizePct = Math.max(MIN_SIZE, Math.min(MAX_SIZE, sizePct));
        // Opacity is clamped the same way, so 10 becomes 40.
        this.opacityPct = Math.max(MIN_OPACITY, Math.min(MAX_OPACITY, opacityPct));
        this.hideFullScreen = hideFullScreen;
    }

    // ---------- filtering --------------------------------------------------------

    /**
     * The rows the bubble shows: the configured order first, then unlisted rows, hidden ones left
     * out. Never empty while there are rows: the first row is kept if everything else is hidden.
     */
    public List<PhoneView.AccountRow> pick(List<PhoneView.AccountRow> rows) {
        List<String> aliases = new ArrayList<>();
        for (PhoneView.AccountRow r : rows) aliases.add(r.alias);
        return pick(rows, aliases);
    }

    /**
     * As {@link #pick(List)}, but matching the order and hidden sets against {@code rowNames},
     * which runs parallel to {@code rows} and names each row.
     */
    public List<PhoneView.AccountRow> pick(List<PhoneView.AccountRow> rows, List<String> rowNames) {
        List<PhoneView.AccountRow> out = new ArrayList<>();
        for (String alias : order) {
            // Each pinned alias adds every row carrying that name, so rows sharing a name all
            // appear together at that alias's position.
            for (int i = 0; i < rows.size(); i++) if (rowNames.get(i).equals(alias) && !hidden.contains(alias)) out.add(rows.get(i));
        }
        for (int i = 0; i < rows.size(); i++) {
            // Unpinned rows keep their position in the given rows list. rowNames must be at least
            // as long as rows.
            if (!order.contains(rowNames.get(i)) && !hidden.contains(rowNames.get(i))) out.add(rows.get(i));
        }
        // If every row is hidden, the first row is shown anyway, even though it is hidden.
        if (out.isEmpty() && !rows.isEmpty()) out.add(rows.get(0));
        return out;
    }

    // ---------- reordering -------------------------------------------------------

    /**
     * Row order for the settings dialog: the pinned order first, then anything not pinned yet, so a
     * newly added account shows up in the list at all.
     */
    public List<String> listed(List<String> allAliases) {
        List<String> out = new ArrayList<>();
        // Pinned aliases that no longer exist are dropped from the listing.
        for (String a : order) if (allAliases.contains(a)) out.add(a);
        // The contains check keeps each alias once, even when allAliases repeats one.
        for (String a : allAliases) if (!out.contains(a)) out.add(a);
        return out;
    }

    /** Move one row by {@code delta} in the listed order (the up/down buttons). */
    public OverlayPrefs move(String alias, int delta, List<String> allAliases) {
        List<String> l = new ArrayList<>(listed(allAliases));
        int i = l.indexOf(alias);
        // A move past either end, or of an unknown alias, returns this prefs unchanged. For
        // example, moving the first row up with delta -1 does nothing.
        if (i < 0 || i + delta < 0 || i + delta >= l.size()) return this;
        Collections.swap(l, i, i + delta);
        // The whole listed order becomes the pinned order. After any move, every current alias is
        // pinned and stale aliases are gone.
        return new OverlayPrefs(layout, l, hidden, sizePct, opacityPct, hideFullScreen);
    }

    public OverlayPrefs shown(String alias, boolean shown) {
        Set<String> h = new LinkedHashSet<>(hidden);
        if (shown) h.remove(alias);
        else h.add(alias);
        return new OverlayPrefs(layout, order, h, sizePct, opacityPct, hideFullScreen);
    }

    public OverlayPrefs withLayout(Layout l) {
        return new OverlayPrefs(l, order, hidden, sizePct, opacityPct, hideFullScreen);
    }

    public OverlayPrefs withSize(int pct) { return new OverlayPrefs(layout, order, hidden, pct, opacityPct, hideFullScreen); }
    public OverlayPrefs withOpacity(int pct) { return new OverlayPrefs(layout, order, hidden, sizePct, pct, hideFullScreen); }
    public OverlayPrefs withHideFullScreen(boolean hide) { return new OverlayPrefs(layout, order, hidden, sizePct, opacityPct, hide); }

    // ---------- persistence ------------------------------------------------------

    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("layout", layout.code);
        m.put("order", order);
        // Written as a list, because fromJson reads hidden through the same list parser as order.
        m.put("hidden", new ArrayList<>(hidden));
        // Sizes are stored as longs because fromJson only accepts a Long. An Integer would fall
        // back to the default.
        m.put("size", (long) sizePct);
        m.put("opacity", (long) opacityPct);
        m.put("hideFullScreen", hideFullScreen);
        return m;
    }

    /** Missing or wrong-typed fields fall back to the defaults. */
    public static OverlayPrefs fromJson(Object json) {
        // Anything other than a map, null included, yields DEFAULT.
        if (!(json instanceof Map<?, ?> m)) return DEFAULT;
        return new OverlayPrefs(
                Layout.of(m.get("layout")),
                strings(m.get("order")),
                new LinkedHashSet<>(strings(m.get("hidden"))),
                m.get("size") instanceof Long l ? (int) Math.max(0, Math.min(1000, l)) : DEFAULT.sizePct,
                m.get("opacity") instanceof Long l ? (int) Math.max(0, Math.min(1000, l)) : DEFAULT.opacityPct,
                Boolean.TRUE.equals(m.get("hideFullScreen")));
    }

    private static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) {
            // Non-strings and empty strings are skipped, and at most 64 entries are kept.
            for (Object o : l) if (o instanceof String s && !s.isEmpty() && out.size() < 64) out.add(s);
        }
        return out;
    }

    @Override public boolean equals(Object o) {
        // Hidden is compared as a set, ignoring its order. Order is compared as a list, position
        // by position.
        return o instanceof OverlayPrefs p && p.layout == layout && p.order.equals(order)
                && p.hidden.equals(hidden) && p.sizePct == sizePct && p.opacityPct == opacityPct
                && p.hideFullScreen == hideFullScreen;
    }

    @Override public int hashCode() { return Objects.hash(layout, order, hidden, sizePct, opacityPct, hideFullScreen); }

    @Override public String toString() { return "OverlayPrefs" + toJson(); }
}
