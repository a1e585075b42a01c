// Stand-in for giving unused memory back to Windows now and then (trimming the process's working
// set): nothing is done here.
package usagemonitor.desktop.platform;

/** Keeps the idle tray app small in memory. */
public final class HeapTrim {
    private HeapTrim() {
    }

    public static void start() {
    }
}
