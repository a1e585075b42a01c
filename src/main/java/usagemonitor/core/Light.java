package usagemonitor.core;

/** Traffic light for a conversation's state. */
public enum Light {
    /** Nothing is happening. */
    GREEN("g", "Idle"),

    /** Work is in progress. */
    YELLOW("y", "Working"),

    /** Something needs handling. */
    RED("r", "Problem");

    public final String code;
    public final String label;

    Light(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * The more severe of two lights.
     *
     * @param other a light to compare, possibly {@code null}
     */
    public Light worst(Light other) {
        // Severity follows declaration order, GREEN then YELLOW then RED, so reordering the
        // constants changes which is worse. A null gives this light.
        return other != null && other.ordinal() > ordinal() ? other : this;
    }

    /**
     * An unknown code gives null.
     */
    public static Light fromCode(String code) {
        for (Light light : values()) {
            if (light.code.equals(code)) {
                return light;
            }
        }
        return null;
    }
}
