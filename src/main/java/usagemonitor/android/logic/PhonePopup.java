package usagemonitor.android.logic;

/** What a phone alert shows on screen, and what it shows on the lock screen. */
public record PhonePopup(String title, String text, String lockText, boolean session) {
    /** The popup for one alert. */
    public static PhonePopup of(PhoneAlerts.Alert alert) {
        // Any other kind, or one with no generic line, is shown as it is and is not marked
        // session, so its visibility follows the setting.
        if (alert.kind() != PhoneAlerts.Kind.NEEDS_YOU || alert.generic() == null) {
            return new PhonePopup(alert.title(), alert.text(), "A usage alert. Unlock to see it.", false);
        }
        if (alert.named() || alert.generic().equals("Sessions reported an error.")) {
            // Shown in full once unlocked; the lock screen gets only the generic line.
            return new PhonePopup(alert.title(), alert.text(), alert.generic(), true);
        }
        // Nothing named to show: the generic line, and where to look.
        String lock = alert.generic().equals("A session may be waiting for you.")
                ? "Answer it on your computer." : "Check it on your computer.";
        // The title itself becomes the generic line, so nothing more is shown even once unlocked.
        return new PhonePopup(alert.generic(), lock, alert.generic(), true);
    }

    /** The popup's visibility at the current lock-screen setting; session alerts are always private (0). */
    public int visibility(PhoneSecurity security) {
        // Session popups ignore the lock-screen setting.
        return session ? LockScreen.VISIBILITY_PRIVATE : LockScreen.visibility(security);
    }
}
