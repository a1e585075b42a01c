package usagemonitor.desktop.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * {@code pair-link} asks the running app for a one-time pairing link: it leaves pair-link.request
 * in the data folder, the app takes it and writes the link (or "off") to pair-link.answer. The
 * link signs a phone in, so the answer is deleted as soon as it is read.
 */
public final class PairRequest {
    private static final String REQUEST = "pair-link.request";
    private static final String ANSWER = "pair-link.answer";
    private static final String ANSWER_TMP = "pair-link.answer.tmp";

    private PairRequest() {
    }

    public static void ask(Path dataDir) throws IOException {
        Files.deleteIfExists(dataDir.resolve(ANSWER));
        Files.write(dataDir.resolve(REQUEST), new byte[0]);
    }

    /**
     * The answer's first line, or null when none came within {@code waitMs}; the request is then
     * taken back.
     */
    public static String awaitAnswer(Path dataDir, long waitMs) throws IOException {
        Path answer = dataDir.resolve(ANSWER);
        if (!ShowRequest.waitFor(() -> Files.exists(answer), waitMs)) {
            clear(dataDir);
            return null;
        }
        try {
            return AtomicFiles.readNow(answer).lines().findFirst().orElse("");
        } catch (NoSuchFileException gone) {
            return null;
        } finally {
            Files.deleteIfExists(answer);
        }
    }

    /** Deletes the request; true when there was one. */
    public static boolean take(Path dataDir) {
        return ShowRequest.delete(dataDir.resolve(REQUEST));
    }

    /** Writes the answer in one step: the link, or "off" for null when none can be made. */
    public static void answer(Path dataDir, String uriOrNull) throws IOException {
        Path tmp = dataDir.resolve(ANSWER_TMP);
        Files.writeString(tmp, (uriOrNull == null ? "off" : uriOrNull) + "\n");
        Files.move(tmp, dataDir.resolve(ANSWER), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the request and any answer, as a crash may leave them. */
    public static void clear(Path dataDir) {
        ShowRequest.delete(dataDir.resolve(REQUEST));
        ShowRequest.delete(dataDir.resolve(ANSWER));
        ShowRequest.delete(dataDir.resolve(ANSWER_TMP));
    }
}
