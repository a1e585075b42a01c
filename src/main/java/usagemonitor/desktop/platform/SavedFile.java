package usagemonitor.desktop.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.Consumer;

/**
 * A saved file that is read before it is first written, and read again when it changes on disk.
 * Until it has been read, writes are refused, so they never replace content nobody has seen.
 */
public final class SavedFile {
    /** What a missing file was last seen as. */
    private static final Object MISSING = new Object();

    private final Path file;
    private final long maxBytes;
    private final Consumer<String> load;
    /** The time, size and identity the file had when last read, or MISSING. */
    private Object seen;
    private boolean busy = true;

    /**
     * @param maxBytes a larger file counts as read and unusable, and is not handed on
     * @param load takes the file's text each time it is read
     */
    public SavedFile(Path file, long maxBytes, Consumer<String> load) {
        this.file = file;
        this.maxBytes = maxBytes;
        this.load = load;
    }

    /** Reads the file when it was not read yet or changed since; a missing file counts as read. */
    public synchronized void look() {
        Object now;
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            now = List.of(attributes.lastModifiedTime(), attributes.size(), String.valueOf(attributes.fileKey()));
            if (now.equals(seen)) {
                return;
            }
            if (attributes.size() <= maxBytes) {
                load.accept(AtomicFiles.readNow(file));
            }
        } catch (NoSuchFileException gone) {
            now = MISSING;
        } catch (IOException unread) {
            busy = true;
            return;
        }
        seen = now;
        busy = false;
    }

    /** Reads the file when needed, and fails while it can't be read, so nothing is written over it. */
    public synchronized void need() throws IOException {
        look();
        if (busy) {
            throw new IOException(file + " could not be read, so it is not written over");
        }
    }

    /** True while the file is there but could not be read yet. */
    public synchronized boolean busy() {
        return busy;
    }
}
