package usagemonitor.desktop.transcripts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

// Tails one append-only file from a remembered byte offset, handing back only complete lines.
//
// A line that is mid-write is held back until its newline arrives, so a partial line
// can never be mistaken for a malformed one. A single line longer than maxLine is reported as one
// oversized event instead of being materialized; its remainder is discarded to the next newline.
// Not thread-safe: one FileTail is touched by one reader at a time.
public final class FileTail {
    /**
     * 32 MiB, which is 33,554,432 bytes of raw line content.
     */
    public static final int DEFAULT_MAX_LINE = 32 * 1024 * 1024;

    public static final class Result {
        public final int lines;
        public final boolean reset;

        Result(int lines, boolean reset) {
            this.lines = lines;
            this.reset = reset;
        }
    }

    private static final int CHUNK = 65_536;

    private final Path path;
    private final int maxLine;
    /**
     * The offset of the next unread byte. It moves past a partial line too, because those bytes
     * are kept in pending.
     */
    private long offset;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * True while inside an oversized line. Bytes are dropped until its newline arrives.
     */
    private boolean skipping;
    private long oversizedLines;

    public FileTail(Path path) {
        this(path, DEFAULT_MAX_LINE);
    }

    public FileTail(Path path, int maxLine) {
        this.path = path;
        this.maxLine = maxLine;
    }

    public Path path() {
        return path;
    }

    public long offset() {
        return offset;
    }

    public long oversizedLines() {
        return oversizedLines;
    }

    // Reads whatever has been appended since the last call. A file smaller than the remembered offset has
    // been truncated or replaced, so it is read afresh rather than trusted at an offset past its end.
    public Result read(Consumer<String> line) throws IOException {
        int count = 0;
        boolean reset = false;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long size = channel.size();
            // Anything carried over belongs to the old contents, so it is dropped along with the
            // offset.
            if (size < offset) {
                offset = 0;
                pending.reset();
                skipping = false;
                reset = true;
            }
            ByteBuffer buffer = ByteBuffer.allocate(CHUNK);
            while (offset < size) {
                buffer.clear();
                // A positional read. The loop's own offset decides where to read, not the channel
                // position.
                int read = channel.read(buffer, offset);
                // Nothing more to read ends this pass. The next call resumes at offset.
                if (read <= 0) {
                    break;
                }
                offset += read;
                byte[] bytes = buffer.array();
                int start = 0;
                for (int i = 0; i < read; i++) {
                    if (bytes[i] != '\n') {
                        continue;
                    }
                    if (!skipping) {
                        // Lines are decoded only once they are whole, so a multi-byte UTF-8
                        // character split across chunks is rejoined before decoding.
                        pending.write(bytes, start, i - start);
                        // A line of exactly maxLine bytes is kept. One more byte makes it
                        // oversized, and it is then counted and dropped.
                        if (pending.size() > maxLine) {
                            oversizedLines++;
                        } else {
                            // An empty line is passed on as an empty string and counted.
                            line.accept(decode());
                            count++;
                        }
                    }
                    // A newline also ends skipping, so the line after an oversized one is read
                    // normally.
                    pending.reset();
                    skipping = false;
                    start = i + 1;
                }
                // The tail after the last newline waits in pending. Once it exceeds maxLine it is
                // dropped and counted here, so its later newline does not count it again.
                if (!skipping && start < read) {
                    pending.write(bytes, start, read - start);
                    if (pending.size() > maxLine) {
                        pending.reset();
                        skipping = true;
                        oversizedLines++;
                    }
                }
            }
        }
        return new Result(count, reset);
    }

    private String decode() {
        byte[] bytes = pending.toByteArray();
        int length = bytes.length;
        // Drops the carriage return of a CRLF line end.
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        int start = 0;
        // Strips a UTF-8 byte order mark. This applies to any line, not only the first.
        if (length >= 3
                && (bytes[0] & 0xFF) == 0xEF
                && (bytes[1] & 0xFF) == 0xBB
                && (bytes[2] & 0xFF) == 0xBF) {
            start = 3;
        }
        return new String(bytes, start, length - start, StandardCharsets.UTF_8);
    }
}
