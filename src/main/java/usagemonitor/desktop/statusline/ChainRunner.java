package usagemonitor.desktop.statusline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.platform.WinPrograms;

// Runs the editor's previous status-line command behind UsageMonitor's own. The text it prints is passed through as is,
// ANSI colour and all. Any failure or timeout yields "" so the hook never disturbs the user's status line.

//   prepare(env, dir, command)              writes the script, returns the argv that runs it
//   run(argv, stdin, timeoutMs)             the command's output, or "" for any failure; a process that outlives the timeout
//                                             is hard-killed (all its descendants), and output is capped (MAX_OUTPUT bytes)
public final class ChainRunner {
    /** Milliseconds a chained command may run for. */
    public static final long TIME_LIMIT_MS = 10_000;
    /** The most bytes of a chained command's output that are kept; the rest is dropped. */
    public static final int MAX_OUTPUT = 64 * 1024;

    // The script files prepare() writes.
    public static final String SH = "chain-run.sh";
    public static final String CMD = "chain-run.cmd";

    // The Windows folders probed (after the environment ones) for a Git Bash install.
    static final List<String> DEFAULT_PROGRAM_FILES = List.of("C:\\Program Files");


    private ChainRunner() {}

    /** Prepares the chained command to be run: makes the folder, writes the wrapper script and returns the argv.
     A Windows without Git Bash runs the command through cmd. */

    public static List<String> prepare(Env env, Path dir, String command) throws IOException {
        return prepare(env, dir, command, DEFAULT_PROGRAM_FILES);
    }

    static List<String> prepare(Env env, Path dir, String command, List<String> altDirs) throws IOException {
        // Only the last level is created, so the parent of dir must already exist or
        // createDirectory throws.
        if (!Files.isDirectory(dir)) Files.createDirectory(dir);
        if (env.isWindows()) {
            // Git Bash is preferred so the command runs under sh, as on other platforms; cmd is
            // only the fallback.
            String bash = findGitBash(env, altDirs);
            if (bash != null)
                return List.of(bash, writeIfChanged(dir.resolve(SH), command + "\n").toString());
            // cmd wants CRLF line ends, and "@echo off" keeps cmd from echoing the command line
            // into the captured output.
            Path cmd = writeIfChanged(dir.resolve(CMD),
                "@echo off\r\n" + command + "\r\n");
            // "/d" skips cmd's AutoRun commands and "/c" runs the script and then exits.
            return List.of(WinPrograms.cmd(env).toString(), "/d", "/c", cmd.toString());
        }
        return List.of("/bin/sh", writeIfChanged(dir.resolve(SH), command + "\n").toString());
    }

    /** Writes the file only where its content differs from the text's UTF-8 bytes, and returns the path. */
    private static Path writeIfChanged(Path path, String text) throws IOException {
        byte[] utf8bytes = text.getBytes(StandardCharsets.UTF_8);
        // An unchanged command leaves the file untouched, so repeated prepare() calls with the
        // same command don't rewrite it.
        if (!Files.exists(path) || !Arrays.equals(Files.readAllBytes(path), utf8bytes))
            AtomicFiles.write(path, utf8bytes);
        return path;
    }

    /**
     * Finds a Git Bash to run the chained command through: the CLAUDE_CODE_GIT_BASH_PATH override first,
     * then Git under ProgramFiles, ProgramW6432 and the given extra folders.
     * @param env runtime environment
     * @param altDirs additional Program Files bases to check after the environment ones.
     * @return the full Git Bash executable path, or null to fall back to cmd.exe.
     */
    static String findGitBash(Env env, List<String> altDirs) {
        String override = env.get("CLAUDE_CODE_GIT_BASH_PATH");
        // the override only counts if it points to an existing file
        if (override != null && !override.isBlank() && Files.isRegularFile(Paths.get(override))) return override;
        List<String> bases = new ArrayList<>();
        // Probe order is ProgramFiles, then ProgramW6432, then altDirs; the first existing
        // bash.exe wins.
        bases.add(env.get("ProgramFiles"));
        bases.add(env.get("ProgramW6432"));
        bases.addAll(altDirs);
        for (String base : bases) {
            // A variable that is unset or blank is skipped rather than read as a relative path.
            if (base == null || base.isBlank()) continue;
            // For example, base "C:\Program Files" gives "C:\Program Files\Git\bin\bash.exe".
            Path file = Paths.get(base, "Git", "bin", "bash.exe");
            if (Files.isRegularFile(file)) return file.toString();
        }
        return null;
    }


    /** Runs argv with stdin, waits at most timeoutMs and returns what it printed, or "" on any failure. */
    public static String run(List<String> argv, byte[] stdin, long timeoutMs) {
        Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(argv);
            // stderr is discarded: nobody reads it, and a full pipe buffer would stall the command.
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            process = builder.start();
        } catch (IOException e) {
            // A command that can't be started, such as a missing executable, yields "" like any
            // other failure.
            return "";
        }
        // Read the output in the background so a full pipe buffer can't block the command.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reader starts before stdin is written, so a command that prints a lot before reading
        // its input can't deadlock against our write.
        Thread reader = new Thread(
            () -> copyCapped(process.getInputStream(), out), "chain-stdout");
        // Daemon thread: a reader still blocked on a pipe held by a grandchild never keeps the JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        // Closing stdin after the write gives the command EOF; a command that exits without
        // reading it makes the write fail, which is ignored.
        try (OutputStream stdinPipe = process.getOutputStream()) {
            stdinPipe.write(stdin);
        } catch (IOException ignored) {}
        try {
            // wait at most timeoutMs
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                // kill the descendants first, while the process still links to them
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                // Output read before the timeout is thrown away; a timed-out command always yields
                // "".
                process.destroyForcibly();
                return "";
            }
            // the process has ended, but a forked grandchild may still hold the pipe:
            // give the reader one more second.
            reader.join(1_000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return "";
        }
        // The reader may still be writing: read under the same lock.
        synchronized (out) {
            // The bytes are decoded as UTF-8 with replacement, so a character cut at the
            // MAX_OUTPUT boundary comes out as a replacement character.
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Copies the stream into out until EOF, keeping at most MAX_OUTPUT bytes; read errors just end
     * the copy.
     */
    private static void copyCapped(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[8192];
        int n;
        try (InputStream stream = in) {
            while ((n = in.read(buf)) > 0) {
                // past the cap keep draining the pipe but drop the bytes
                synchronized (out) {
                    // Example: with 65,000 bytes kept and an 8,192-byte read, room is 536, so 536
                    // bytes are kept and the rest is dropped.
                    int room = MAX_OUTPUT - out.size();
                    if (room > 0) out.write(buf, 0, Math.min(room, n));
                }
            }
        } catch (IOException ignored) {}
    }
}
