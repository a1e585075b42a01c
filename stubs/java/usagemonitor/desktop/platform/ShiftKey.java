// Stand-in for Windows GetAsyncKeyState(VK_SHIFT): Shift never counts as held here.
package usagemonitor.desktop.platform;

/** Whether Shift is held down right now, as the app starts. */
public final class ShiftKey {
    private ShiftKey() {
    }

    public static boolean held() {
        return false;
    }
}
