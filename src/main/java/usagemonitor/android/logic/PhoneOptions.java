package usagemonitor.android.logic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's further switches, as {@link PhoneTexts} explains them: keep the screen on, live
 * updates, quiet while the PC alerts itself ("away only"), and reconnect after a restart. All are
 * saved in the phone's own file.
 */
public record PhoneOptions(boolean keepScreenOn, boolean liveUpdates, boolean awayOnly, boolean reconnectAfterRestart) {
    /** The options before any were chosen: only "away only" is on. */
    public static final PhoneOptions DEFAULT = new PhoneOptions(false, false, true, false);

    /** The options as they are saved in the file. */
    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("keepScreenOn", keepScreenOn);
        json.put("liveUpdates", liveUpdates);
        json.put("awayOnly", awayOnly);
        json.put("reconnectAfterRestart", reconnectAfterRestart);
        return json;
    }

    /** Read back from the file; a missing or wrong-typed option keeps its default, and a non-map gives {@link #DEFAULT}. */
    static PhoneOptions fromJson(Object json) {
        if (!(json instanceof Map<?, ?> m)) return DEFAULT;
        return new PhoneOptions(flag(m, "keepScreenOn", DEFAULT.keepScreenOn), flag(m, "liveUpdates", DEFAULT.liveUpdates),
                flag(m, "awayOnly", DEFAULT.awayOnly), flag(m, "reconnectAfterRestart", DEFAULT.reconnectAfterRestart));
    }

    private static boolean flag(Map<?, ?> m, String key, boolean fallback) {
        return m.get(key) instanceof Boolean b ? b : fallback;
    }
}
