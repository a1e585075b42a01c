// Stand-in for Windows GetLastInputInfo: the time since the last input is unknown here.
package usagemonitor.desktop.platform;

/** Milliseconds since the last keyboard or mouse input anywhere on the PC. */
public final class PcIdle {
    private PcIdle() {
    }

    /** Null when unknown. */
    public static Long idleMs() {
        return null;
    }
}
