package usagemonitor.desktop.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The files a second starter and the running app talk through. */
class RequestFilesTest {
    @TempDir
    Path dir;

    /** A second starter in its own process: exits 0 when it got the lock. */
    public static void main(String[] args) throws IOException {
        System.exit(AppLock.take(Path.of(args[0])) != null ? 0 : 1);
    }

    private int secondStarter() throws Exception {
        return new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                where(AppLock.class) + File.pathSeparator + where(getClass()), getClass().getName(), dir.toString())
                .inheritIO().start().waitFor();
    }

    private static String where(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    @Test
    void onlyOneAppHoldsTheLock() throws Exception {
        try (AppLock app = AppLock.take(dir)) {
            assertNotNull(app);
            assertNull(AppLock.take(dir));
            assertEquals(1, secondStarter());
        }
        assertEquals(0, secondStarter());
    }

    @Test
    void pairLinkIsAskedTakenAndAnsweredOnce() throws Exception {
        // The running app's timer.
        CompletableFuture<Void> app = CompletableFuture.runAsync(() -> {
            try {
                while (!PairRequest.take(dir)) {
                    Thread.sleep(20);
                }
                PairRequest.answer(dir, "stintmon://pair#x");
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        PairRequest.ask(dir);
        assertEquals("stintmon://pair#x", PairRequest.awaitAnswer(dir, 3000));
        app.join();
        try (var left = Files.list(dir)) {
            assertEquals(0, left.count());
        }
        PairRequest.answer(dir, null);
        assertEquals("off", PairRequest.awaitAnswer(dir, 0));
    }

    @Test
    void showAndRelayRequestsAreTakenOnce() throws IOException {
        ShowRequest.ask(dir);
        assertTrue(ShowRequest.take(dir));
        assertFalse(ShowRequest.take(dir));
        assertTrue(ShowRequest.answered(dir, 0));
        assertTrue(RelayRequest.valid("203.0.113.7:47824") && RelayRequest.valid("off"));
        assertFalse(RelayRequest.valid(null) || RelayRequest.valid("203.0.113.7") || RelayRequest.valid("a b:1"));
        RelayRequest.ask(dir, "127.0.0.1:47824");
        assertEquals("127.0.0.1:47824", RelayRequest.take(dir));
        assertNull(RelayRequest.take(dir));
        assertTrue(RelayRequest.answered(dir, 0));
    }

    @Test
    void unansweredRequestsAreTakenBack() throws IOException {
        ShowRequest.ask(dir);
        assertFalse(ShowRequest.answered(dir, 100));
        RelayRequest.ask(dir, "off");
        assertFalse(RelayRequest.answered(dir, 100));
        PairRequest.ask(dir);
        assertNull(PairRequest.awaitAnswer(dir, 100));
        // An app that looks later finds nothing to do.
        assertFalse(ShowRequest.take(dir));
        assertNull(RelayRequest.take(dir));
        assertFalse(PairRequest.take(dir));
    }
}
