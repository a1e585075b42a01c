// Stand-in for the Windows check of the foreground window's process: unknown here.
package usagemonitor.desktop.platform;

/** Whether the window in front belongs to this app. */
public final class FrontWindow {
    private FrontWindow() {
    }

    /** Null when unknown. */
    public static Boolean ours() {
        return null;
    }
}
