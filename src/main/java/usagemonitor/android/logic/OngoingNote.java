package usagemonitor.android.logic;

import java.util.Objects;

/**
 * The live link's ongoing notice.
 *
 * <p>Swiping it away hides it and nothing else: the link keeps running.
 * This class also stops repeating an unchanged line and paces same-line
 * paints.
 */
public final class OngoingNote {

    /** The explanation of why the ongoing notice exists and how to hide it. */
    public static final String ABOUT =
            "While Stay connected is on, Android requires a quiet, ongoing"
            + " \"Usage numbers\" notice so the link can keep running. It is not"
            + " an alert, and the switches above do not change it. Swipe it away"
            + " to hide it: it stays hidden, and the link keeps running, until"
            + " you turn Stay connected off and on or restart the phone. You can"
            + " also turn it off in the phone's settings.";

    /**
     * Once set, nothing in this class clears it.
     */
    private boolean hidden;
    private String posted;
    private Object postedKind;
    private long postedAt;

    /** The notice was swiped away: stop repainting it, not the link. */
    public synchronized void swiped() {
        hidden = true;
    }

    /** Whether updates should still repaint the notice. */
    public synchronized boolean postUpdates() {
        return !hidden;
    }

    /** Whether {@code line} is new since the last paint (and remember it if so). */
    public synchronized boolean changedTo(String line) {
        // line must be non-null. Only a changed line is remembered.
        if (line.equals(posted)) {
            return false;
        }
        posted = line;
        return true;
    }

    /**
     * Like {@link #changedTo(String)}, and when the line is new also remembers
     * the {@code trigger} that prompted it and the time {@code at}.
     */
    public synchronized boolean changedTo(String line, Object trigger, long at) {
        // The trigger and the time are updated only when the line actually changed, so waitMs
        // compares against the last real paint.
        if (!changedTo(line)) {
            return false;
        }
        postedKind = trigger;
        postedAt = at;
        return true;
    }

    /** Whether {@code line} differs from what is already posted. Pure peek, no cooldown. */
    public synchronized boolean differs(String line) {
        // Unlike changedTo, this records nothing.
        return !line.equals(posted);
    }

    /**
     * How long a paint from {@code trigger} must wait: the rest of
     * {@link #PACE_MS} after the last paint, when nothing {@code changed}, the
     * trigger matches the last one, {@code moved} predates the last paint and
     * {@code now} does not. Otherwise no wait.
     */
    public synchronized long waitMs(Object trigger, long moved, boolean changed, long now) {
        // No wait when nothing has been posted yet, when the content changed, when the trigger
        // differs, when the cause moved at or after the last paint, or when the clock reads
        // earlier than the last paint.
        if (posted == null || changed
                || !Objects.equals(trigger, postedKind) || moved >= postedAt
                || now < postedAt) {
            return 0;
        }
        // For example, a paint at 100,000 and now at 110,000 wait 20,000 ms. A time past the
        // cooldown gives 0.
        return Math.max(0, postedAt + PACE_MS - now);
    }

    /** The cooldown {@link #waitMs} holds same-line paints behind. */
    public static final long PACE_MS = 30_000;
}
