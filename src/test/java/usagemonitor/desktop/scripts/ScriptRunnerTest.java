package usagemonitor.desktop.scripts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptRunnerTest {

    @Test
    void aRunsOutputInAnotherCodePageStillShowsInTheLog(@TempDir Path data) throws Exception {
        try (var runner = new ScriptRunner(data)) {
            runner.start(new ScriptBook.Script(1, "latin", List.of("sh", "-c", "printf 'caf\\351\\n'"), null, true, false));
            long give = System.currentTimeMillis() + 10_000;
            while (!runner.tail(1, 10).contains("caf\uFFFD") && System.currentTimeMillis() < give) Thread.sleep(50);
            assertTrue(runner.tail(1, 10).contains("caf\uFFFD"));
        }
    }

    @Test
    void aTimedRunOverItsLimitEndsItsChildrenToo(@TempDir Path data) throws Exception {
        Path pid = data.resolve("child.pid");
        // A minute is 200 ms here: the run may last one, and repeats every sixty.
        try (var runner = new ScriptRunner(data, 200, System::currentTimeMillis)) {
            runner.start(new ScriptBook.Script(1, "parent", List.of("sh", "-c", "sleep 30 & echo $! > " + pid + "; wait"),
                    null, true, false, null, 60, 1, false));
            long give = System.currentTimeMillis() + 10_000;
            while (!(Files.exists(pid) && Files.readString(pid).endsWith("\n")) && System.currentTimeMillis() < give) Thread.sleep(50);
            var child = ProcessHandle.of(Long.parseLong(Files.readString(pid).strip()));
            assertTrue(child.isPresent());
            while (child.get().isAlive() && System.currentTimeMillis() < give) Thread.sleep(50);
            assertFalse(child.get().isAlive());
        }
    }
}
