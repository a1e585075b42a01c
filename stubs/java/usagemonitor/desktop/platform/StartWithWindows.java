// Stand-in for the entry that starts "javaw -jar <jar> tray" at Windows logon (Apps > Startup):
// not available here, so it is never on and never switches.
package usagemonitor.desktop.platform;

/** Starting the app when the user signs in to Windows. */
public final class StartWithWindows {
    private StartWithWindows() {
    }

    public static StartWithWindows forThisApp() {
        return new StartWithWindows();
    }

    public boolean available() {
        return false;
    }

    public boolean on() {
        return false;
    }

    /** False when it did not switch. */
    public boolean set(boolean on) {
        return false;
    }
}
