package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The home-screen widget's prefs: the accounts it leaves out, its background opacity, and
 * whether it shows the sessions line. Saved in the phone's own file.
 */
public record WidgetPrefs(List<String> hidden, int opacityPct, boolean showSessions) {
    /** Background opacity, as a percentage. */
    public static final int MIN_OPACITY = 40, MAX_OPACITY = 100;

    /** Every account shown, a solid background, the sessions line on. */
    public static final WidgetPrefs DEFAULT = new WidgetPrefs(List.of(), MAX_OPACITY, true);

    /** Prefs with values kept honest: each hidden account once, the opacity within its range. */
    public WidgetPrefs {
        hidden = List.copyOf(new LinkedHashSet<>(hidden));
        opacityPct = Math.max(MIN_OPACITY, Math.min(MAX_OPACITY, opacityPct));
    }

    /** The prefs as they are saved in the file. */
    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("hidden", hidden);
        json.put("opacity", (long) opacityPct);
        json.put("showSessions", showSessions);
        return json;
    }

    /** Read back from the file; a missing or wrong-typed field keeps its default, and a non-map gives {@link #DEFAULT}. */
    static WidgetPrefs fromJson(Object json) {
        if (!(json instanceof Map<?, ?> m)) return DEFAULT;
        List<String> hidden = new ArrayList<>();
        if (m.get("hidden") instanceof List<?> l) {
            for (Object o : l) if (o instanceof String s && !s.isEmpty() && hidden.size() < 64) hidden.add(s);
        }
        return new WidgetPrefs(hidden,
                m.get("opacity") instanceof Long o ? (int) Math.max(0, Math.min(1000, o)) : DEFAULT.opacityPct,
                m.get("showSessions") instanceof Boolean b ? b : DEFAULT.showSessions);
    }
}
