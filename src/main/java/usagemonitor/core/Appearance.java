package usagemonitor.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What the user chose to look at: {@link #look} picks the outfit,
 * {@link #reduceMotion} says whether to hold that outfit still, and
 * {@link #ownPicture} whether the user's own picture is shown.
 *
 * <p>The Neon City outfit is the default, and the classic look is the
 * alternative. A switch only swaps the outfit; the other settings survive it.
 */
public final class Appearance {
    /** The outfit the user picked. */
    public enum Look {
        /** The default. */
        NEON("neon", "Neon City"),
        /** The classic look. */
        CLASSIC("classic", "Classic");

        /**
         * The code is what gets saved and what Look.of matches. The label is only shown. Changing
         * a code makes saved settings fall back to the default look.
         */
        public final String code;
        public final String label;

        Look(String code, String label) {
            this.code = code;
            this.label = label;
        }

        /** The look a saved name holds, or {@code null} if it holds none. */
        static Look of(Object name) {
            for (Look look : values()) {
                // The saved value is compared as given, so null or a non-string never matches and
                // gives null.
                if (look.code.equals(name)) {
                    return look;
                }
            }
            return null;
        }
    }

    public static final Appearance DEFAULT = new Appearance(Look.NEON, false);

    public final Look look;
    public final boolean reduceMotion;
    /** Whether the user's own picture is shown. */
    public final boolean ownPicture;

    /**
     * Leaves the own picture off.
     */
    public Appearance(Look look, boolean reduceMotion) {
        this(look, reduceMotion, false);
    }

    public Appearance(Look look, boolean reduceMotion, boolean ownPicture) {
        this.look = Objects.requireNonNull(look);
        this.reduceMotion = reduceMotion;
        this.ownPicture = ownPicture;
    }

    /**
     * Each with-method keeps the other two settings, so switching the look leaves motion and
     * picture as they were.
     */
    public Appearance withLook(Look next) {
        return new Appearance(next, reduceMotion, ownPicture);
    }

    public Appearance withReduceMotion(boolean next) {
        return new Appearance(look, next, ownPicture);
    }

    public Appearance withOwnPicture(boolean next) {
        return new Appearance(look, reduceMotion, next);
    }

    /** {@code ownPicture} is written only when it is on. */
    public Map<String, Object> toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("look", look.code);
        out.put("reduceMotion", reduceMotion);
        // A missing key reads back as off, so a round trip through fromJson gives an equal value.
        if (ownPicture) {
            out.put("ownPicture", true);
        }
        return out;
    }

    /**
     * Parses a saved appearance leniently: an unknown look falls back to the
     * default rather than refusing to start, and any missing or non-boolean flag
     * is off.
     */
    public static Appearance fromJson(Object raw) {
        // Anything that is not a map, including null, gives the default.
        if (!(raw instanceof Map<?, ?> json)) {
            return DEFAULT;
        }
        Look look = Look.of(json.get("look"));
        // Only a real true turns a flag on. A missing key, null, or the string "true" is off.
        return new Appearance(look != null ? look : DEFAULT.look,
                Boolean.TRUE.equals(json.get("reduceMotion")), Boolean.TRUE.equals(json.get("ownPicture")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Appearance a && a.look == look && a.reduceMotion == reduceMotion
                && a.ownPicture == ownPicture;
    }

    @Override
    public int hashCode() {
        return Objects.hash(look, reduceMotion, ownPicture);
    }

    @Override
    public String toString() {
        return look.code + (reduceMotion ? " (reduce motion)" : "") + (ownPicture ? " (own picture)" : "");
    }
}
