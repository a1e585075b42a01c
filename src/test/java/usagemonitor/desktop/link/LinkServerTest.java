/*
 * Checks that the desktop link server drops a phone's connection when a frame from that phone is
 * altered in transit. The phone is first registered, the server is started on a loopback port and
 * given a payload, and a real client connects through an output stream that can flip a bit on
 * demand.
 */
package usagemonitor.desktop.link;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.core.link.LinkClient;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.LinkPayload;

class LinkServerTest {

    @Test
    void aTamperedFrameEndsTheConnection(@TempDir Path dir) throws Exception {
        var random = new SecureRandom();
        var pc = StaticKeys.generate(random);
        var phone = StaticKeys.generate(random);
        var registry = DeviceRegistry.open(dir);
        registry.add(phone.publicKey(), "Pixel", 0);
        // The listener does nothing here, and the clock always reads zero.
        var server = new LinkServer(pc, registry, random, () -> 0, new LinkServer.Listener() {
            public void paired(DeviceRegistry.Device d) { }
            public void lostPhoneTold(String name) { }
            public void pairRefused(String name, long atMillis, LinkServer.PairDecision decision) { }
            public void connectionsChanged(int count) { }
        });
        // Port zero lets the system choose a free port, and start returns the port it got.
        int port = server.start(List.of(InetAddress.getByName("127.0.0.1")), 0);
        server.publish(new LinkPayload(1_000, List.of(), List.of()));
        try (var socket = new Socket("127.0.0.1", port)) {
            boolean[] tamper = {false};
            // Inside this class the name out means the field inherited from FilterOutputStream,
            // which is the socket stream, not the local variable being declared.
            var out = new FilterOutputStream(socket.getOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (tamper[0]) {
                        // Flipping the low bit of the last byte of each chunk changes the sent
                        // bytes in place, which the receiver must catch.
                        b[off + len - 1] ^= 1;
                    }
                    out.write(b, off, len);
                }
            };
            var client = LinkClient.connect(socket.getInputStream(), out, socket, phone, pc.publicKey(), random);
            // The first frame is sent before tampering begins, so the handshake and payload arrive
            // intact.
            assertEquals(1_000, client.receive().payload.atMillis);
            tamper[0] = true;
            client.ping();
            // The computer drops the link rather than answer the ping.
            assertEquals(null, client.receive());
        } finally {
            server.close();
        }
    }
}
