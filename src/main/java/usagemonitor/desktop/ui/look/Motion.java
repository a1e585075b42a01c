package usagemonitor.desktop.ui.look;

import usagemonitor.core.Appearance;
import usagemonitor.core.NeonMotion;

/**
 * Whether the neon look moves: {@link #STILL}, or a clock that drives the rain
 * and the dials' flicker. The maths is in {@link NeonMotion}.
 */
public final class Motion {

    /** Nothing moves: no rain falls and the dials burn steadily. */
    public static final Motion STILL = new Motion(false);

    private final boolean moving;
    private final long start = System.currentTimeMillis();

    private Motion(final boolean moving) {
        this.moving = moving;
    }

    /** Still when the appearance asks to reduce motion, otherwise a clock started now. */
    public static Motion of(final Appearance appearance) {
        return appearance.reduceMotion ? STILL : new Motion(true);
    }

    public boolean moving() {
        return moving;
    }

    /** Seconds since this clock started; always 0 when still. */
    public double seconds() {
        return moving ? (System.currentTimeMillis() - start) / 1000.0 : 0;
    }

    /** The brightness of a dial now, 1.0 when still; {@code salt} varies it per dial. */
    public double flicker(final int salt) {
        return moving ? NeonMotion.flicker(System.currentTimeMillis() - start, salt) : 1.0;
    }
}
