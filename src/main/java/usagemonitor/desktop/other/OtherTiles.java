package usagemonitor.desktop.other;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import usagemonitor.core.OtherUsage;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.safety.PathGuard;

/**
 * The user's "Other AI usage" tiles: up to {@link OtherUsage#MAX_TILES} named files in the
 * {@link OtherUsage} format, kept in order in the data folder. Each file is checked and read
 * afresh on every {@link #read()}; a file with a problem keeps its last good numbers on show.
 */
public final class OtherTiles {

    public static final String FILE = "other-usage.json";

    /** A configured tile: the name the user gave it and the file behind it. */
    public record Tile(String name, Path file) {}

    /**
     * What one tile reads now: its numbers (the last good ones when the file has a problem, or
     * null when there are none), the problem in words or null, and whether its file is missing.
     */
    public record Shown(String name, OtherUsage.Reading reading, String problem, boolean missing) {

        /** Shown on the card: it has numbers and its file is there. */
        public boolean visible() {
            return reading != null && !missing;
        }
    }

    private final Path store;
    private List<Tile> tiles;
    private final Map<Path, OtherUsage.Reading> lastGood = new HashMap<>();

    public OtherTiles(Path dataDir) {
        store = PathGuard.checkAppData(dataDir, dataDir.resolve(FILE));
        tiles = load(store);
    }

    /** The tiles as configured, in order. */
    public synchronized List<Tile> tiles() {
        return tiles;
    }

    /** What each tile reads now, in the configured order. */
    public synchronized List<Shown> read() {
        List<Shown> out = new ArrayList<>(tiles.size());
        for (Tile tile : tiles) {
            out.add(read(tile));
        }
        return out;
    }

    /**
     * Adds a tile at the end.
     *
     * @throws IllegalArgumentException with a readable reason when the name or file can't be taken
     * @throws IOException when the tiles could not be saved
     */
    public synchronized void add(String name, Path file) throws IOException {
        if (tiles.size() >= OtherUsage.MAX_TILES) {
            throw new IllegalArgumentException("There can be up to " + OtherUsage.MAX_TILES + " tiles.");
        }
        checkName(name, -1);
        Path real;
        try {
            real = PathGuard.checkUsageFile(file);
        } catch (PathGuard.GuardException refused) {
            throw new IllegalArgumentException("That file can't be used: " + refused.getMessage() + ".");
        }
        List<Tile> changed = new ArrayList<>(tiles);
        changed.add(new Tile(name, real));
        save(changed);
    }

    /** Gives the tile at {@code index} a new name; the same errors as {@link #add}. */
    public synchronized void rename(int index, String name) throws IOException {
        checkName(name, index);
        List<Tile> changed = new ArrayList<>(tiles);
        changed.set(index, new Tile(name, tiles.get(index).file()));
        save(changed);
    }

    /** Removes the tile at {@code index}; its file is left as it is. */
    public synchronized void remove(int index) throws IOException {
        List<Tile> changed = new ArrayList<>(tiles);
        changed.remove(index);
        save(changed);
    }

    private Shown read(Tile tile) {
        if (!Files.exists(tile.file(), LinkOption.NOFOLLOW_LINKS)) {
            return new Shown(tile.name(), null, null, true);
        }
        String problem;
        try {
            Path real = PathGuard.checkUsageFile(tile.file());
            OtherUsage.Reading reading = OtherUsage.parse(Files.readString(real),
                    Files.getLastModifiedTime(real).toMillis());
            lastGood.put(tile.file(), reading);
            return new Shown(tile.name(), reading, null, false);
        } catch (PathGuard.GuardException refused) {
            problem = "the file can't be used: " + refused.getMessage();
        } catch (OtherUsage.FormatException wrong) {
            problem = wrong.getMessage();
        } catch (IOException unreadable) {
            problem = "the file could not be read";
        }
        return new Shown(tile.name(), lastGood.get(tile.file()), problem, false);
    }

    private void checkName(String name, int except) {
        String problem = OtherUsage.nameProblem(name);
        if (problem != null) {
            throw new IllegalArgumentException("The name " + problem + ".");
        }
        for (int i = 0; i < tiles.size(); i++) {
            if (i != except && tiles.get(i).name().equals(name)) {
                throw new IllegalArgumentException("There is already a tile named " + name + ".");
            }
        }
    }

    private void save(List<Tile> changed) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Tile tile : changed) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("name", tile.name());
            one.put("file", tile.file().toString());
            list.add(one);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("v", 1L);
        json.put("tiles", list);
        AtomicFiles.writeString(store, Json.write(json));
        tiles = List.copyOf(changed);
        lastGood.keySet().retainAll(tiles.stream().map(Tile::file).toList());
    }

    /** The saved tiles; none when the file is missing or can't be read. */
    private static List<Tile> load(Path store) {
        List<Tile> out = new ArrayList<>();
        try {
            if (!Files.isRegularFile(store)) {
                return List.of();
            }
            List<Object> saved = Json.list(Json.parseObject(AtomicFiles.readString(store)), "tiles");
            for (Object one : saved == null ? List.of() : saved) {
                String name = Json.str(one, "name");
                String file = Json.str(one, "file");
                if (name != null && file != null && OtherUsage.nameProblem(name) == null
                        && out.size() < OtherUsage.MAX_TILES) {
                    out.add(new Tile(name, Path.of(file)));
                }
            }
        } catch (IOException | JsonException | java.nio.file.InvalidPathException unreadable) {
            return List.of();
        }
        return List.copyOf(out);
    }
}
