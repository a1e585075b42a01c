/*
 * Checks that the link key pair is stored on disk in a temp folder, read back unchanged and
 * reused, and that an unreadable key file is renamed aside and replaced by a new key that later
 * reads return.
 */
package usagemonitor.desktop.link;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkKeysTest {

    @Test
    void theRelayIdComesFromTheKeyMadeOnce(@TempDir Path dir) throws Exception {
        // An empty folder has no key yet, so the plain read returns null rather than making one.
        assertNull(LinkKeys.loadExisting(dir));
        var made = LinkKeys.loadOrCreate(dir, new SecureRandom());
        var read = LinkKeys.loadExisting(dir);
        assertArrayEquals(made.publicKey(), read.publicKey());
        assertEquals(43, RelayServer.relayIdText(read.publicKey()).length());
        // A second loadOrCreate must find the stored key and reuse it, not make a new one.
        assertArrayEquals(made.publicKey(), LinkKeys.loadOrCreate(dir, new SecureRandom()).publicKey());
    }

    @Test
    void aDamagedKeyIsSetAsideAndReplaced(@TempDir Path dir) throws Exception {
        // The private value cannot be read as a key, so the file counts as damaged.
        Files.writeString(dir.resolve("link-key.json"), "{\"v\":1,\"private\":\"zz\"}");
        assertNull(LinkKeys.loadExisting(dir));
        var fresh = LinkKeys.loadOrCreate(dir, new SecureRandom());
        // The bad file is kept under a new name rather than overwritten.
        assertTrue(Files.exists(dir.resolve("link-key.json.damaged")));
        assertArrayEquals(fresh.publicKey(), LinkKeys.loadExisting(dir).publicKey());
    }
}
