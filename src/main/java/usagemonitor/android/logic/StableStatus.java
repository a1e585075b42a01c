package usagemonitor.android.logic;

/**
 * The connection status as shown, steadied so brief changes are not reported. A drop from
 * working numbers to connecting or offline is held for {@code holdMs} before it replaces the
 * shown status, and the way back from the relay to a direct link for {@code backToDirectMs}, so
 * the chip does not flap. Anything else is shown at once. Safe to call from several threads.
 */
final class StableStatus {

    private final long holdMs;
    private final long backToDirectMs;
    private PhoneView.Conn shown;
    /** The status waiting for its hold to lapse, or null. */
    private PhoneView.Conn held;
    /** When the held status was first offered. */
    private long heldSince;

    StableStatus() {
        this(5_000L, 15_000L);
    }

    StableStatus(long holdMs, long backToDirectMs) {
        this.holdMs = holdMs;
        this.backToDirectMs = backToDirectMs;
    }

    /** The status to tell now, or null when it is held or unchanged. */
    synchronized PhoneView.Conn offer(PhoneView.Conn s, long now) {
        if (s == shown) {
            held = null;
            return null;
        }
        if (hold(s) > 0) {
            if (held == null) heldSince = now;
            held = s;
            return null;
        }
        return now(s);
    }

    /** Shows {@code s} at once with no hold; non-null when that changed what is shown. */
    synchronized PhoneView.Conn now(PhoneView.Conn s) {
        held = null;
        if (s == shown) return null;
        shown = s;
        return s;
    }

    /** When the held status falls due; {@link Long#MAX_VALUE} when nothing is held. */
    synchronized long dueAt() {
        return held == null ? Long.MAX_VALUE : heldSince + hold(held);
    }

    /** The held status once its hold has lapsed, now the shown one; null otherwise. */
    synchronized PhoneView.Conn due(long now) {
        if (held == null || now < dueAt()) return null;
        return now(held);
    }

    synchronized PhoneView.Conn shown() {
        return shown;
    }

    /** How long {@code s} waits before it replaces the shown status. */
    private long hold(PhoneView.Conn s) {
        if (shown == PhoneView.Conn.RELAY && s == PhoneView.Conn.CONNECTED) return backToDirectMs;
        boolean working = shown == PhoneView.Conn.CONNECTED || shown == PhoneView.Conn.RELAY
                || shown == PhoneView.Conn.PAUSED || shown == PhoneView.Conn.CHECKED;
        return working && (s == PhoneView.Conn.CONNECTING || s == PhoneView.Conn.OFFLINE) ? holdMs : 0;
    }
}
