package usagemonitor.desktop.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWritesTest {
    @TempDir
    Path dir;

    @Test
    void aFailedWriteLeavesNoTempFile() throws IOException {
        AtomicFiles.writeString(dir.resolve("a.json"), "{}");
        // A folder with something in it, which a file can't replace.
        Path folder = Files.createDirectories(dir.resolve("b.json"));
        Files.writeString(folder.resolve("c"), "");
        assertThrows(IOException.class, () -> AtomicFiles.writeString(folder, "{}"));
        try (var names = Files.list(dir)) {
            assertEquals(List.of("a.json", "b.json"), names.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void aFileThatCouldNotBeReadIsNotWrittenOver() throws IOException {
        Path file = dir.resolve("alert-book.json");
        Files.write(file, new byte[] {'{', (byte) 0xff, '}'});   // not UTF-8
        List<String> loaded = new ArrayList<>();
        SavedFile saved = new SavedFile(file, 100, loaded::add);
        saved.look();
        assertTrue(saved.busy());
        assertThrows(IOException.class, saved::need);
        // Once it reads, it is loaded and may be written.
        Files.writeString(file, "{}");
        saved.need();
        assertEquals(List.of("{}"), loaded);
    }
}
