package usagemonitor.android.logic;

/**
 * The in-app re-lock timer.
 *
 * A tapped alert's link is held while the app is locked and handed out once after the unlock.
 */
public final class AppLock {
  /** Zero until the first unlock: a cold start is locked. */
  private long lastActive;

  /** A tapped alert's link, held while the app is locked. Never stored. */
  private String held;

  /** Whether in-app use right now needs an unlock first. */
  public synchronized boolean needsUnlock(PhoneSecurity security, long now) {
    // lastActive is 0 both at a cold start and after lock().
    return security.locks(lastActive, now);
  }

  /** Starts (or restarts) the timer. */
  public synchronized void unlocked(long now) {
    lastActive = now;
  }

  /** A use of the app: restarts the timer, but never stretches an elapsed one. */
  public synchronized void used(PhoneSecurity security, long now) {
    // A use under the lock is ignored outright.
    if (lastActive > 0 && !security.locks(lastActive, now)) lastActive = now;
  }

  /** An alert's link, held if the lock is up, otherwise returned to open. */
  public synchronized String linkToShow(String link, PhoneSecurity security, long now) {
    if (security.locks(lastActive, now)) {
      // A newer tap replaces any held link, so only the latest is kept.
      held = link;
      return null;
    }
    // Clearing here stops an older held link from opening after a later unlock.
    held = null;
    return link;
  }

  /** The held link, once unlocked: spent here, so it is handed out only once. */
  public synchronized String heldLink(PhoneSecurity security, long now) {
    if (security.locks(lastActive, now)) return null;
    // Read and cleared together, so a second call gets null.
    String h = held;
    held = null;
    return h;
  }

  /** Locks now. */
  public synchronized void lock() {
    // Zero also makes used() ignore uses until unlocked() restarts the timer.
    lastActive = 0;
  }

  /** Whether to offer the app lock: on a device that allows it, not offered before, and not already on. */
  public static boolean offer(PhoneSecurity security, boolean device) {
    // A device that cannot lock is never offered it, even if the offer was never shown.
    return device && !security.lockOffered() && !security.appLock();
  }
}
