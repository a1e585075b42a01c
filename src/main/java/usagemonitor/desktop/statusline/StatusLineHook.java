package usagemonitor.desktop.statusline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.LongSupplier;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.transcripts.CompactScan;

/** Optional `Claude Code statusLine` command that keeps the cached rate limits fresh: snapshot stdin, record the live Claude Code ancestors, then print a compact line. */
public final class StatusLineHook {
    public static final int MAX_STDIN = 1_048_576;
    static final int MAX_CODES = 3;          // Claude Code ancestors recorded per snapshot
    static final int MAX_DEPTH = 8;          // ancestor chain walked while looking for the Claude process

    private StatusLineHook() {}

    /** Writes only stdout and always returns 0. */
    public static int run(String[] argv, InputStream stdin, PrintStream out, Env env, LongSupplier clock) {
        // Stdin is read before the arguments are checked, so the same bytes feed both the snapshot
        // and any chained command.
        byte[] input = readCapped(stdin);
        Args args = Args.parse(argv);
        Snapshot fresh = null;
        String chained = null;
        Spool spool = null;
        if (args != null) {
            try {
                Spool candidate = new Spool(args.data, args.account);
                // Only an existing data dir is used. A missing one leaves spool null, so nothing
                // is recorded and no chain runs, but stdin is still parsed for the summary.
                if (Files.isDirectory(candidate.dir())) {
                    spool = candidate;
                    chained = spool.chainedCommand();
                }
                fresh = Snapshot.fromStatusLine(Json.parseObject(text(input)), clock.getAsLong());
                if (spool != null) {                            // only record into an existing data dir
                    spool.record(fresh, codes(ancestry(), Paths.get(System.getProperty("user.home"))));
                }
            } catch (JsonException | IOException | IllegalArgumentException ignored) {
                // a wrong --data path, unwritable data dir, or non-JSON stdin loses only this snapshot
            }
        }
        // A chained command replaces our summary entirely; if it cannot be prepared, the line is
        // empty rather than the summary.
        String line = chained != null ? runChained(env, spool, chained, input) : summary(fresh);
        out.print(line);                                        // `print`, not `println`: no second line under the real status line
        out.flush();
        return 0;
    }

    private static String runChained(Env env, Spool spool, String command, byte[] input) {
        try {
            var prepared = ChainRunner.prepare(env, spool.dir(), command);
            return ChainRunner.run(prepared, input, ChainRunner.TIME_LIMIT_MS);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Claude Code processes among the ancestors, at most MAX_CODES. */
    static List<Code> codes(List<Ancestor> ancestors, Path home) {
        List<Code> out = new ArrayList<>();
        for (Ancestor a : ancestors) {
            // The scan runs over every ancestor but keeps only the first MAX_CODES matches,
            // innermost first.
            if (out.size() < MAX_CODES && CompactScan.isClaudeCode(a.exe(), home)) out.add(new Code(a.pid(), a.start()));
        }
        return out;
    }

    /** Our parent chain, innermost first. Best effort. */
    static List<Ancestor> ancestry() {
        List<Ancestor> out = new ArrayList<>();
        try {
            Optional<ProcessHandle> p = ProcessHandle.current().parent();
            while (p.isPresent() && out.size() < MAX_DEPTH) {
                ProcessHandle.Info info = p.get().info();
                out.add(new Ancestor(p.get().pid(),
                        info.startInstant().map(Instant::toEpochMilli).orElse(-1L),
                        info.command().orElse(null)));
                p = p.get().parent();
            }
        } catch (RuntimeException ignored) {
            // Any failure discards the partial chain too, so callers see either the whole walk or
            // nothing.
            return List.of();                                  // no ancestry degrades detection, never the status line
        }
        return out;
    }

    /** Compact rate-limit line, or a placeholder when nothing was captured. */
    static String summary(Snapshot s) {
        if (s == null || !s.hasRateLimits()) return "usage: no data";
        // Example: noFiveHour false, 5h at 42.7 and 7d at 88.2 gives "5h 42% | 7d 88%". With
        // noFiveHour set, only the 7d part is shown.
        String fiveHour = s.noFiveHour ? "" : "5h " + pct(s.fiveHour) + " | ";
        return fiveHour + "7d " + pct(s.sevenDay);
    }

    static String pct(Snapshot.Window w) {
        if (w == null) return "no data";
        // Floor, not round, so 99.9 shows 99% and never reaches 100% early.
        return String.format(Locale.ROOT, "%.0f%%", Math.floor(w.pct));
    }

    /** UTF-8 with the BOM stripped, so a leading BOM never reaches the JSON parser. */
    static String text(byte[] b) {
        String s = new String(b, StandardCharsets.UTF_8);
        return s.startsWith("\ufeff") ? s.substring(1) : s;
    }

    /** One-shot stream copy with a fixed byte cap; a runaway statusLine input never grows the heap. */
    static byte[] readCapped(InputStream stdin) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            int n;
            // Reading continues past the cap so stdin is drained; bytes beyond it are dropped. For
            // example, 1.5 MiB of input keeps the first 1,048,576 bytes.
            while ((n = stdin.read(chunk)) > 0) {
                int room = MAX_STDIN - out.size();
                if (room > 0) out.write(chunk, 0, Math.min(room, n));
            }
        } catch (IOException ignored) {
            // a read error keeps what was read so far
        }
        return out.toByteArray();
    }

    /** `--account <name> --data <dir>`; unknown flags skipped, a missing value is no args (summary only). */
    static final class Args {
        final String account;
        final Path data;

        Args(String account, Path data) {
            this.account = account;
            this.data = data;
        }

        static Args parse(String[] argv) {
            String account = null;
            String data = null;
            // A flag in the last position has no value and is ignored. A value is consumed with
            // ++i, so it is never taken as a flag. A repeated flag keeps its last value.
            for (int i = 0; i + 1 < argv.length; i++) {
                if (argv[i].equals("--account")) account = argv[++i];
                else if (argv[i].equals("--data")) data = argv[++i];
            }
            if (account == null || data == null) return null;
            return new Args(account, Paths.get(data));
        }
    }

    /** One process in our ancestry; exe is its command path, or null when unknown. */
    record Ancestor(long pid, long start, String exe) {}

    /**
     * start is the ancestor's start time in epoch milliseconds, or -1 when unknown.
     */
    public record Code(long pid, long start) {}
}
