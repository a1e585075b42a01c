package usagemonitor.desktop.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * A second start asks the running app to open its window: it leaves show-window.request in the
 * data folder, and the running app takes (deletes) it.
 */
public final class ShowRequest {
    private static final String FILE = "show-window.request";

    /** How often a waiting starter looks again. */
    private static final long POLL_MS = 50;

    private ShowRequest() {
    }

    public static void ask(Path dataDir) throws IOException {
        Files.write(dataDir.resolve(FILE), new byte[0]);
    }

    /**
     * True once the running app took the request. After {@code waitMs} the request is taken back
     * and it is false, unless the app took it just then.
     */
    public static boolean answered(Path dataDir, long waitMs) {
        return taken(dataDir.resolve(FILE), waitMs);
    }

    /** Deletes the request; true when there was one. */
    public static boolean take(Path dataDir) {
        return delete(dataDir.resolve(FILE));
    }

    /** Waits until the request file is gone; on time-out deletes it and answers whether it was gone by then. */
    static boolean taken(Path request, long waitMs) {
        return waitFor(() -> !Files.exists(request), waitMs) || !delete(request) && !Files.exists(request);
    }

    /** True once {@code done} is, false when it still is not after {@code waitMs}. */
    static boolean waitFor(BooleanSupplier done, long waitMs) {
        long end = System.nanoTime() + waitMs * 1_000_000;
        while (!done.getAsBoolean()) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            try {
                Thread.sleep(Math.min(POLL_MS, left / 1_000_000 + 1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Deletes the file; true when it was there. */
    static boolean delete(Path file) {
        try {
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            return false;
        }
    }
}
