// Stand-in for the Windows lookup of system programs (%SystemRoot%\System32\cmd.exe,
// WindowsPowerShell\v1.0\powershell.exe and %SystemRoot%\explorer.exe): there are no Windows
// programs here, so every lookup fails.
package usagemonitor.desktop.platform;

import java.io.IOException;
import java.nio.file.Path;

/** Absolute paths of Windows system programs, never found through PATH. */
public final class WinPrograms {
    private WinPrograms() {
    }

    public static Path cmd(Env env) throws IOException {
        throw missing("cmd.exe");
    }

    public static Path powershell(Env env) throws IOException {
        throw missing("powershell.exe");
    }

    public static Path explorer(Env env) throws IOException {
        throw missing("explorer.exe");
    }

    private static IOException missing(String program) {
        return new IOException(program + " is a Windows program and this is not Windows");
    }
}
