package usagemonitor.desktop.lock;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import usagemonitor.android.logic.PhoneSecurity;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.AtomicFiles;

/**
 * The app lock's PIN, kept in app-lock.json as a salted slow hash (PBKDF2), with the minutes before
 * the window locks. Wrong tries are counted in the same file, and past {@link #FREE_TRIES} each one
 * sets a wait that doubles, so a restart does not give more tries.
 */
public final class PinLock {

    /** What a try at the PIN gave. */
    public enum Check { OK, OFF, WRONG, WAIT }

    static final String FILE = "app-lock.json";
    static final int MIN_LENGTH = 6;
    /** Wrong tries before the first wait. */
    static final int FREE_TRIES = 5;
    static final long FIRST_WAIT_MS = 30_000L;
    static final long MAX_WAIT_MS = 60 * 60_000L;
    private static final int ITERATIONS = 600_000;

    private final Path file;
    private final SecureRandom random;

    private int minutes = PhoneSecurity.DEFAULT_LOCK_MINUTES;
    /** Both null while no PIN is set. */
    private byte[] salt;
    private byte[] hash;
    private int iterations = ITERATIONS;
    private int wrong;
    private long waitUntil;

    /** Reads app-lock.json; a damaged one is set aside as app-lock.json.unreadable and the lock is off. */
    public PinLock(Path dataDir, SecureRandom random) {
        this.file = dataDir.resolve(FILE);
        this.random = random;
        try {
            Map<String, Object> json = Json.parseObject(AtomicFiles.readString(file));
            Long saved = Json.lng(json, "minutes");
            String savedSalt = Json.str(json, "salt");
            String savedHash = Json.str(json, "hash");
            Long rounds = Json.lng(json, "iterations");
            if (savedHash != null) {
                if (savedSalt == null || rounds == null || rounds < 1) throw new JsonException("no salt");
                salt = Base64.getDecoder().decode(savedSalt);
                hash = Base64.getDecoder().decode(savedHash);
                iterations = rounds.intValue();
            }
            minutes = clamp(saved == null ? minutes : saved);
            wrong = (int) Math.max(0, orZero(Json.lng(json, "wrong")));
            waitUntil = orZero(Json.lng(json, "waitUntil"));
        } catch (NoSuchFileException none) {
            // no lock set yet
        } catch (JsonException | IllegalArgumentException | CharacterCodingException damaged) {
            salt = null;
            hash = null;
            try {
                Files.move(file, file.resolveSibling(FILE + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                // it stays where it is and is replaced by the next save
            }
        } catch (IOException unread) {
            // off until the file can be read
        }
    }

    /** Why the PIN can't be used, or null when it can. */
    public static String problem(char[] pin) {
        return pin == null || pin.length < MIN_LENGTH
                ? "The PIN needs at least " + MIN_LENGTH + " characters." : null;
    }

    public synchronized boolean on() {
        return hash != null;
    }

    public synchronized int minutes() {
        return minutes;
    }

    /** The end of the wait after too many wrong tries; 0 or past when there is none. */
    public synchronized long waitUntil() {
        return waitUntil;
    }

    /** Sets the minutes before the window locks, at least 1 and at most a day; in effect even if the save fails. */
    public synchronized void setMinutes(int minutes) throws IOException {
        this.minutes = clamp(minutes);
        save(salt, hash, iterations, wrong, waitUntil);
    }

    /** Sets a new PIN and turns the lock on. */
    public synchronized void set(char[] pin) throws IOException {
        if (problem(pin) != null) throw new IllegalArgumentException(problem(pin));
        byte[] newSalt = new byte[16];
        random.nextBytes(newSalt);
        byte[] newHash = hash(pin, newSalt, ITERATIONS);
        save(newSalt, newHash, ITERATIONS, 0, 0);
        salt = newSalt;
        hash = newHash;
        iterations = ITERATIONS;
        wrong = 0;
        waitUntil = 0;
    }

    /** Tries the PIN: a wrong one is counted and saved before the answer. */
    public synchronized Check check(char[] pin, long now) throws IOException {
        if (hash == null) return Check.OFF;
        if (now < waitUntil) return Check.WAIT;
        if (MessageDigest.isEqual(hash, hash(pin, salt, iterations))) {
            if (wrong > 0 || waitUntil > 0) {
                wrong = 0;
                waitUntil = 0;
                try {
                    save(salt, hash, iterations, 0, 0);
                } catch (IOException ignored) {
                    // the right PIN opens the app even if the count can't be cleared on disk
                }
            }
            return Check.OK;
        }
        wrong++;
        if (wrong >= FREE_TRIES) {
            waitUntil = now + Math.min(MAX_WAIT_MS, FIRST_WAIT_MS << Math.min(20, wrong - FREE_TRIES));
        }
        save(salt, hash, iterations, wrong, waitUntil);
        return Check.WRONG;
    }

    /** Turns the lock off: the PIN is forgotten, the minutes stay. */
    public synchronized void turnOff() throws IOException {
        save(null, null, 0, 0, 0);
        salt = null;
        hash = null;
        wrong = 0;
        waitUntil = 0;
    }

    private void save(byte[] salt, byte[] hash, int iterations, int wrong, long waitUntil) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("minutes", minutes);
        if (hash != null) {
            json.put("salt", Base64.getEncoder().encodeToString(salt));
            json.put("hash", Base64.getEncoder().encodeToString(hash));
            json.put("iterations", iterations);
            json.put("wrong", wrong);
            json.put("waitUntil", waitUntil);
        }
        AtomicFiles.writeString(file, Json.write(json));
    }

    private static long orZero(Long value) {
        return value == null ? 0 : value;
    }

    private static int clamp(long minutes) {
        return (int) Math.max(1, Math.min(PhoneSecurity.MAX_LOCK_MINUTES, minutes));
    }

    private static byte[] hash(char[] pin, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(pin, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }
}
