package usagemonitor.android.logic;

/**
 * What the phone shows on its lock screen: the public faces of the ongoing
 * notice, alerts, and the Quick Settings tile.
 *
 * <p>When the phone's security setting hides notices on the lock screen, the
 * public face says only that Stintmon is running, and the real notice appears
 * once the phone is unlocked.
 */
public final class LockScreen {

    private LockScreen() {}

    /** Notification visibility values. */
    public static final int VISIBILITY_PRIVATE = 0;
    /**
     * These match Android's Notification.VISIBILITY_PRIVATE (0) and VISIBILITY_PUBLIC (1).
     */
    public static final int VISIBILITY_PUBLIC = 1;

    /** The public face of every ongoing notice while locked. */
    public static final String ONGOING =
            "Connected to your computer. Unlock to see your usage.";

    /** The public face of an alert while locked. */
    public static final String ALERT =
            "A usage alert. Unlock to see it.";

    /** The public face of a lost link while locked. */
    public static final String LOST =
            "The link to your computer stopped. Unlock to see.";

    /** Quick Settings tile: what the body shows while the phone is locked. */
    public static final String TILE = "Unlock to see";

    /**
     * Private when the phone's security setting hides notices on the lock
     * screen, public otherwise.
     */
    public static int visibility(PhoneSecurity security) {
        // Private shows the public face while locked and the full notice once unlocked. Public
        // shows the full notice on the lock screen.
        return security.hideOnLockScreen()
                ? VISIBILITY_PRIVATE : VISIBILITY_PUBLIC;
    }

    /** The public notice's title; no number in it. */
    public static String publicTitle() {
        // Kept free of figures so nothing about usage shows on a locked phone.
        return "Stintmon";
    }
}
