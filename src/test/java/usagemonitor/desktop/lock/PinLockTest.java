/*
 * Checks the app PIN lock and the window lock built on it, using a temp folder for the lock file.
 * Times are passed in as numbers, so the tests trace how wrong tries lead to a wait, how that wait
 * survives a new PinLock on the same folder, how the idle delay locks the window, and how a
 * damaged file is renamed and leaves the lock off.
 */
package usagemonitor.desktop.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PinLockTest {
    @TempDir
    Path dir;

    private static final char[] PIN = "246810".toCharArray();
    private static final char[] BAD = "135790".toCharArray();

    @Test
    void wrongTriesCountAndTheWaitOutlastsARestart() throws IOException {
        PinLock lock = new PinLock(dir, new SecureRandom());
        // problem returns a message for a PIN it will not accept, here a five-digit one.
        assertNotNull(PinLock.problem("12345".toCharArray()));
        // With no PIN set, check reports OFF and does not compare the PIN.
        assertEquals(PinLock.Check.OFF, lock.check(PIN, 0));
        lock.set(PIN);
        assertEquals(PinLock.Check.OK, lock.check(PIN, 1_000));
        for (int i = 0; i < PinLock.FREE_TRIES; i++) {
            assertEquals(0, lock.waitUntil());
            assertEquals(PinLock.Check.WRONG, lock.check(BAD, 2_000));
        }
        // The free wrong tries are used up at time 2,000, so the wait runs from then for
        // FIRST_WAIT_MS.
        assertEquals(2_000 + PinLock.FIRST_WAIT_MS, lock.waitUntil());
        // A restart keeps the wait, and even the right PIN waits it out.
        lock = new PinLock(dir, new SecureRandom());
        assertEquals(PinLock.Check.WAIT, lock.check(PIN, 3_000));
        // A check at exactly the end of the wait is allowed.
        assertEquals(PinLock.Check.OK, lock.check(PIN, lock.waitUntil()));
        assertEquals(PinLock.Check.WRONG, lock.check(BAD, 40_000));
        // The right PIN cleared the count, so one wrong try brings no wait.
        assertEquals(0, lock.waitUntil());
        lock.setMinutes(15);
        lock.turnOff();
        lock = new PinLock(dir, new SecureRandom());
        assertFalse(lock.on());
        // The minutes setting is kept on disk after turnOff and survives a restart.
        assertEquals(15, lock.minutes());
    }

    @Test
    void windowAsksForThePinAfterTheIdleDelay() throws IOException {
        PinLock lock = new PinLock(dir, new SecureRandom());
        WindowLock window = new WindowLock(lock);
        assertFalse(window.needsPin(1_000));
        lock.set(PIN);
        lock.setMinutes(5);
        // The delay is 5 minutes, or 300,000 ms.
        assertTrue(window.needsPin(1_000));   // a cold start is locked
        window.unlocked(1_000);
        window.used(1_000 + 240_000);
        // The last use at 241,000 plus the 300,000 ms delay ends at 541,000, so 481,000 is still
        // open.
        assertFalse(window.needsPin(1_000 + 480_000));
        // At 541,000 the delay from the last use has run out.
        assertTrue(window.needsPin(1_000 + 540_000));
        window.used(1_000 + 540_000);           // a use after the delay does not stretch it
        assertTrue(window.needsPin(1_000 + 541_000));
    }

    @Test
    void aDamagedFileIsSetAsideAndTheLockIsOff() throws IOException {
        // The hash is not a usable lock, so the file counts as damaged.
        Files.writeString(dir.resolve("app-lock.json"), "{\"hash\":\"AAAA\"}");
        PinLock lock = new PinLock(dir, new SecureRandom());
        assertFalse(lock.on());
        assertTrue(Files.exists(dir.resolve("app-lock.json.unreadable")));
    }
}
