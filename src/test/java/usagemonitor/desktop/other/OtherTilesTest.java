/*
 * Checks OtherTiles, which keeps a short list of named tiles that each read a usage file in JSON.
 * A tile shows the file's percent, reports a problem while keeping the last good number, and hides
 * when the file is gone. Renames and removals are checked through a new OtherTiles on the same
 * folder, so they must reach disk. Adding refuses files it cannot read as a tile, names with a
 * slash and a fifth tile.
 */
package usagemonitor.desktop.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OtherTilesTest {

    @TempDir
    Path dir;

    @Test
    void addReadRenameAndRemoveATile() throws Exception {
        Path file = Files.writeString(dir.resolve("codex-usage.json"),
                "{\"percent\": 42.5, \"reset\": \"2026-11-21T04:00:00-07:00\"}");
        OtherTiles tiles = new OtherTiles(dir);
        // add takes a display name and the path of the file to read.
        tiles.add("Codex", file);

        // Each read returns the current state of every tile, in the order they were added.
        OtherTiles.Shown shown = tiles.read().get(0);
        assertEquals("Codex", shown.name());
        assertEquals(42.5, shown.reading().pct());
        assertTrue(shown.visible());

        // A file in the wrong format shows its problem and keeps the last good numbers.
        Files.writeString(file, "{\"percent\": \"lots\"}");
        shown = tiles.read().get(0);
        assertEquals("percent must be a number from 0 to 1000", shown.problem());
        // The bad value is reported but the earlier 42.5 is still shown.
        assertEquals(42.5, shown.reading().pct());

        // A missing file hides the tile.
        Files.delete(file);
        assertFalse(tiles.read().get(0).visible());

        tiles.rename(0, "Codex CLI");
        // A new OtherTiles on the same folder proves the rename was written to disk.
        assertEquals("Codex CLI", new OtherTiles(dir).tiles().get(0).name());
        tiles.remove(0);
        assertTrue(new OtherTiles(dir).tiles().isEmpty());
    }

    @Test
    void refusesWhatCannotBeATile() throws Exception {
        OtherTiles tiles = new OtherTiles(dir);
        // An empty JSON object holds nothing a tile can show, so add refuses it.
        Path notes = Files.writeString(dir.resolve("notes.json"), "{}");
        assertThrows(IllegalArgumentException.class, () -> tiles.add("Notes", notes));
        Path file = Files.writeString(dir.resolve("usage.json"), "{\"tokens\": 5}");
        assertThrows(IllegalArgumentException.class, () -> tiles.add("a/b", file));
        // The same file may back several tiles. Four fill the list.
        for (int i = 0; i < 4; i++) tiles.add("Tile " + i, file);
        IllegalArgumentException full = assertThrows(IllegalArgumentException.class, () -> tiles.add("Fifth", file));
        assertEquals("There can be up to 4 tiles.", full.getMessage());
    }
}
