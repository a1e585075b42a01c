/*
 * Starts the relay command on a virtual thread with a hosts file of allowed relay ids and checks
 * what it prints. startRelay is also used by PhoneLinkTest to get a running relay on loopback.
 * Interrupting the returned thread stops the relay, and a missing required option makes the
 * command return 2 and print usage.
 */
package usagemonitor.desktop.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.core.noise.StaticKeys;

class RelayCommandTest {

    /** Runs the relay command for the given relay IDs on a free loopback port; interrupt the thread to stop it. */
    static Thread startRelay(Path dir, List<String> ids, ByteArrayOutputStream out, int[] port) throws Exception {
        // A throwaway ServerSocket on port zero finds a free port and is closed at once so the
        // relay can bind it.
        try (var free = new ServerSocket(0)) {
            port[0] = free.getLocalPort();
        }
        // Files.write takes the list as lines, so the hosts file holds one relay id per line.
        var hosts = Files.write(dir.resolve("hosts.txt"), ids);
        String[] args = {"--hosts", hosts.toString(), "--bind", "127.0.0.1", "--port", "" + port[0], "--pipe"};
        var relay = Thread.ofVirtual().start(() -> RelayCommand.run(args, new PrintStream(out, true), System.err));
        // The relay's output is polled for up to about five seconds until it says it is running.
        // The thread is returned either way, so callers see a failure only in their own checks.
        for (int i = 0; i < 100 && !out.toString().contains("Relay running"); i++) {
            Thread.sleep(50);
        }
        return relay;
    }

    @Test
    void relayStartsAndABadArgumentPrintsUsage(@TempDir Path dir) throws Exception {
        var out = new ByteArrayOutputStream();
        var id = RelayServer.relayIdText(StaticKeys.generate(new SecureRandom()).publicKey());
        var relay = startRelay(dir, List.of(id), out, new int[1]);
        relay.interrupt();
        // The join waits up to five seconds for the relay to finish once interrupted.
        relay.join(5_000);
        assertTrue(out.toString().contains("the pipe is on too"), out.toString());

        var err = new ByteArrayOutputStream();
        // Without --hosts the command returns 2 at once and writes usage to the error stream.
        assertEquals(2, RelayCommand.run(new String[] {"--port", "0"}, System.out, new PrintStream(err, true)));
        assertTrue(err.toString().contains("usage: relay --hosts"), err.toString());
    }
}
