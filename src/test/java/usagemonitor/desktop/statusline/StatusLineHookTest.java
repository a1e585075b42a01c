package usagemonitor.desktop.statusline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.desktop.platform.Env;

public class StatusLineHookTest {
    @TempDir
    Path data;

    public static final String ACCOUNT = "a0123456789ab";
    public static final String INPUT = "{\"session_id\":\"s1\",\"model\":{\"id\":\"claude-x\"},"
            + "\"context_window\":{\"context_window_size\":200000},\"rate_limits\":{"
            + "\"five_hour\":{\"used_percentage\":42.5,\"resets_at\":1767225600},"
            + "\"seven_day\":{\"used_percentage\":10,\"resets_at\":\"2026-01-05T00:00:00Z\"}}}";

    /** What the hook prints for the input, as Claude Code runs it; it must exit 0. */
    public static String hook(Path data, String input) {
        // With no data directory the hook gets no arguments at all, which is the path that still
        // has to print a line.
        String[] args = data == null ? new String[0]
                : new String[] {"--account", ACCOUNT, "--data", data.toString()};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The clock is fixed at 1_767_220_000_000 ms, 5,600 s before the five-hour resets_at of
        // 1767225600 s. The hook must also exit 0 on bad input, or the status line shows an error.
        assertEquals(0, StatusLineHook.run(args, new ByteArrayInputStream(input.getBytes(UTF_8)),
                new PrintStream(out, true, UTF_8), Env.system(), () -> 1_767_220_000_000L));
        return out.toString(UTF_8);
    }

    @Test
    void printsTheLineAndRecordsTheSnapshot() throws IOException {
        Spool spool = new Spool(data, ACCOUNT);
        // The spool directory exists before the hook runs, so the loop below checks only the files
        // the hook itself writes.
        Files.createDirectories(spool.dir());
        // 42.5 prints as 42, not 43, and the ten from the ISO-dated weekly limit prints as 10.
        assertEquals("5h 42% | 7d 10%", hook(data, INPUT));
        // The seen file is named after session_id, here s1.
        for (Path file : new Path[] {spool.alive(), spool.limits(), spool.history(), spool.seenDir().resolve("s1.json")})
            assertTrue(Files.isRegularFile(file), file.toString());
    }

    @Test
    void stillPrintsALineWithoutArgumentsOrJson() {
        // Missing arguments and unparseable input both fall back to the same line.
        assertEquals("usage: no data", hook(null, INPUT));
        assertEquals("usage: no data", hook(data, "not json"));
    }
}
