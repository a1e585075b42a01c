package usagemonitor.desktop.lock;

import usagemonitor.android.logic.AppLock;
import usagemonitor.android.logic.PhoneSecurity;

/**
 * When the window asks for the PIN: the phone's re-lock timer ({@link AppLock}) with the PIN lock's
 * on/off and minutes. A cold start is locked, a use never stretches an elapsed timer, and a clock
 * set back counts as long enough.
 */
public final class WindowLock {

    private final PinLock pin;
    private final AppLock timer = new AppLock();

    public WindowLock(PinLock pin) {
        this.pin = pin;
    }

    /** The PIN lock as the phone's settings, read anew each time since it can change. */
    private PhoneSecurity rules() {
        return new PhoneSecurity(true, pin.on(), pin.minutes(), true);
    }

    public boolean needsPin(long now) {
        return timer.needsUnlock(rules(), now);
    }

    /** A mouse or key event in the window. */
    public void used(long now) {
        timer.used(rules(), now);
    }

    /** The right PIN was given, or the lock was just turned on. */
    public void unlocked(long now) {
        timer.unlocked(now);
    }
}
