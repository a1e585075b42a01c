package usagemonitor.desktop.transcripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.core.text.ContextLimitWords;

class CompactScanTest {

    @TempDir
    Path dir;

    @Test
    void findsTheWindowAClaudeCodeProgramWasStartedWith() throws Exception {
        // Skipped where there is no executable /bin/sh, as on Windows.
        assumeTrue(Files.isExecutable(Path.of("/bin/sh")));
        // A program whose executable is named claude, started with settings on its command line.
        Path claude = Files.copy(Path.of("/bin/sh"), dir.resolve("claude"));
        claude.toFile().setExecutable(true);
        // The window is given as the text "300k" here and as a bare number below. The 50000 one is
        // counted in outside() instead of found() and adds the SCAN_OUTSIDE note.
        Process set = start(claude, "{\"autoCompactWindow\":\"300k\"}");
        Process outside = start(claude, "{\"autoCompactWindow\":50000}");
        try {
            CompactScan.Result result = CompactScan.scanThisPc();
            assertTrue(result.found().contains(new CompactScan.Found(set.pid(), 300_000)));
            // At least one, not exactly one, because the scan covers the whole machine and may see
            // other claude processes.
            assertTrue(result.outside() >= 1);
            assertTrue(result.notes().contains(ContextLimitWords.SCAN_OUTSIDE));
            assertTrue(CompactScan.offers(result, Map.of()).stream()
                    .anyMatch(o -> o.value() == 300_000 && o.question().contains("300k")));
        } finally {
            // Destroyed in finally so the waiting shells never outlive a failed assertion.
            set.destroy();
            outside.destroy();
        }
    }

    @Test
    void programsThatDisagreeAreOfferedBySessionAndAFailedReadIsSaid() {
        CompactScan.Result result = new CompactScan.Result(
                List.of(new CompactScan.Found(11, 300_000), new CompactScan.Found(12, 1_000_000)), 2, 0, 0);
        // Pid 11 has a session title, so its question names it; pid 12 has none. 1_000_000 is
        // written as 1M.
        assertEquals(List.of("Use 300k as your auto-compact window for Fix the login page?",
                        "Use 1M as your auto-compact window?"),
                CompactScan.offers(result, Map.of(11L, Set.of("Fix the login page")))
                        .stream().map(CompactScan.Offer::question).toList());
        assertEquals(List.of(ContextLimitWords.SCAN_ERROR), new CompactScan.Result(List.of(), 0, 1, 0).notes());
    }

    private static Process start(Path claude, String settings) throws Exception {
        // With sh -c, the word after the script becomes $0, so the command line reads "claude
        // --settings ..." as a real launch would.
        return new ProcessBuilder(claude.toString(), "-c", "read line", "claude", "--settings", settings).start();
    }
}
