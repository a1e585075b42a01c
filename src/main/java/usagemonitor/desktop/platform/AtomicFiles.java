package usagemonitor.desktop.platform;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ThreadLocalRandom;

/**
 * File writes a reader never sees half done, and reads that wait out a busy file.
 *
 * <p>A write goes to ".name.&lt;number&gt;.tmp" beside the file, with a number that changes with
 * each write, and is then moved over the file in one step. Text is UTF-8, and a read refuses text
 * that is not.
 */
public final class AtomicFiles {
    /** How often, and how far apart, a busy file is tried again (Windows keeps an open file busy). */
    private static final int BUSY_TRIES = 10;
    private static final long BUSY_PAUSE_MS = 50;

    private AtomicFiles() {
    }

    /** Replaces the file's content, on disk before it returns. */
    public static void write(Path file, byte[] content) throws IOException {
        replace(file, content, true);
    }

    public static void writeString(Path file, String text) throws IOException {
        replace(file, text.getBytes(StandardCharsets.UTF_8), true);
    }

    /** Replaces the file's content without waiting for the disk: for small files rewritten all the time. */
    public static void writeQuick(Path file, String text) throws IOException {
        replace(file, text.getBytes(StandardCharsets.UTF_8), false);
    }

    /** Adds the text at the end of the file in one write, making the file when it is missing. */
    public static void append(Path file, String text) throws IOException {
        makeParent(file);
        try (FileChannel out = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {
            ByteBuffer bytes = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
            while (bytes.hasRemaining()) {
                out.write(bytes);
            }
        }
    }

    /** The file's text, tried again for a short while when the file is busy. */
    public static String readString(Path file) throws IOException {
        for (int tries = 1; ; tries++) {
            try {
                return Files.readString(file);
            } catch (NoSuchFileException missing) {
                throw missing;
            } catch (FileSystemException busy) {
                if (tries >= BUSY_TRIES) {
                    throw busy;
                }
                pause(busy);
            }
        }
    }

    /** The file's text in one try, without waiting. */
    public static String readNow(Path file) throws IOException {
        return Files.readString(file);
    }

    private static void replace(Path file, byte[] content, boolean sync) throws IOException {
        makeParent(file);
        Path tmp = file.resolveSibling("." + file.getFileName() + "."
                + ThreadLocalRandom.current().nextLong(Long.MAX_VALUE) + ".tmp");
        try {
            try (FileChannel out = FileChannel.open(tmp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                ByteBuffer bytes = ByteBuffer.wrap(content);
                while (bytes.hasRemaining()) {
                    out.write(bytes);
                }
                if (sync) {
                    out.force(true);
                }
            }
            for (int tries = 1; ; tries++) {
                try {
                    Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    return;
                } catch (AccessDeniedException busy) {
                    // A reader on Windows holds the file; it lets go in a moment.
                    if (tries >= BUSY_TRIES) {
                        throw busy;
                    }
                    pause(busy);
                }
            }
        } catch (IOException | RuntimeException failed) {
            try {
                Files.deleteIfExists(tmp);
            } catch (IOException alsoFailed) {
                failed.addSuppressed(alsoFailed);
            }
            throw failed;
        }
    }

    private static void makeParent(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    private static void pause(IOException busy) throws IOException {
        try {
            Thread.sleep(BUSY_PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw busy;
        }
    }
}
