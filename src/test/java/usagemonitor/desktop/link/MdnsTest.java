/*
 * Checks the mDNS service advertisement with hand-built DNS messages. One test sends datagrams to
 * a responder on a loopback port and reads its reply. The others build messages with MdnsMessages
 * directly and parse them back. The helpers query, records and name write and read the wire
 * format: a 12-byte header, then names as length-prefixed labels ending in a zero byte, then each
 * record's fixed fields.
 */
package usagemonitor.desktop.link;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MdnsTest {

    /**
     * The shared service has an id, a port and the loopback address, and each test expects them
     * back in the records.
     */
    static final MdnsMessages.Service SERVICE = new MdnsMessages.Service("1a2b3c4d", 47823,
            List.of((Inet4Address) InetAddress.getLoopbackAddress()));

    /** A resource record as read back: owner, type, class, TTL and data. */
    record Rr(String name, int type, int klass, long ttl, byte[] data) {
    }

    @Test
    void aPtrQueryIsAnsweredWithIdPortAndAddressAndJunkIsIgnored() throws Exception {
        // A unicast-only responder on an ephemeral loopback port lets the test talk to it without
        // joining the multicast group.
        try (MdnsResponder responder = MdnsResponder.startUnicastOnly(SERVICE, new InetSocketAddress("127.0.0.1", 0));
                DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The timeout makes a missing reply fail the test after five seconds instead of
            // hanging.
            phone.setSoTimeout(5_000);
            InetSocketAddress to = new InetSocketAddress("127.0.0.1", responder.localPort());
            // A name pointing at itself, then a query whose second name points into the first.
            byte[] junk = {0, 9, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0xC0, 12, 0, 12, 0, 1};
            phone.send(new DatagramPacket(junk, junk.length, to));
            byte[] query = query(0x4242, "\5local\0", 12, "\11_stintmon\4_tcp\300\014", 12);
            phone.send(new DatagramPacket(query, query.length, to));

            // Only one reply is read, so it must be the answer to the real query, which means the
            // junk datagram was dropped without a reply and without stopping the responder.
            DatagramPacket reply = new DatagramPacket(new byte[9000], 9000);
            phone.receive(reply);
            List<Rr> rrs = records(reply.getData());
            // The reply carries the query id because it went to an ordinary port rather than the
            // mDNS port.
            assertEquals(0x4242, MdnsMessages.u16(reply.getData(), 0));
            assertEquals("Stintmon 1a2b3c4d._stintmon._tcp.local.", name(rrs.get(0).data, 0));
            Rr srv = rrs.stream().filter(r -> r.type == MdnsMessages.SRV).findFirst().orElseThrow();
            // SRV data holds priority, weight, then port, so the port is at offset 4.
            assertEquals(47823, MdnsMessages.u16(srv.data, 4));
            Rr txt = rrs.stream().filter(r -> r.type == MdnsMessages.TXT).findFirst().orElseThrow();
            // TXT data is one string with a length prefix of 11, the length of the text that
            // follows.
            assertEquals("\13id=1a2b3c4d", new String(txt.data, StandardCharsets.UTF_8));
            Rr a = rrs.stream().filter(r -> r.type == MdnsMessages.A).findFirst().orElseThrow();
            assertArrayEquals(new byte[] {127, 0, 0, 1}, a.data);
        }
    }

    @Test
    void aLegacyQueryGetsItsIdAndQuestionBackWithShortTtlsAndNoCacheFlush() {
        // A shift binds tighter than an or, so the second number is 12 with the top bit set in its
        // upper half, and query turns that half into class 0x8001, which asks for a unicast reply.
        byte[] query = query(0x0707, "\11_stintmon\4_tcp\5local\0", 12 | 0x8000 << 16);
        List<MdnsMessages.Question> questions = MdnsMessages.questions(query, query.length);
        assertTrue(MdnsMessages.unicastWanted(questions));

        // Passing the id gets a reply that echoes the id and the one question. Its TTLs are at
        // most 10 and its class is plain 1, without the cache-flush bit.
        byte[] legacy = MdnsMessages.answer(questions, SERVICE, 0x0707, false);
        assertEquals(0x0707, MdnsMessages.u16(legacy, 0));
        assertEquals(1, MdnsMessages.u16(legacy, 4));
        assertTrue(records(legacy).stream().allMatch(r -> r.ttl <= 10 && r.klass == 1));

        // An id of -1 gets a multicast reply with id zero and no questions. At least one of its
        // records has a TTL of 4500 and the cache-flush bit set.
        byte[] multicast = MdnsMessages.answer(questions, SERVICE, -1, false);
        assertEquals(0, MdnsMessages.u16(multicast, 0) + MdnsMessages.u16(multicast, 4));
        assertTrue(records(multicast).stream().anyMatch(r -> r.ttl == 4500 && r.klass == 0x8001));
        byte[] other = query(1, "\4else\5local\0", 12);
        // A question for a name this service does not own gets no answer at all, so answer returns
        // null.
        assertNull(MdnsMessages.answer(MdnsMessages.questions(other, other.length), SERVICE, -1, false));
    }

    @Test
    void aGoodbyeAnnouncesEveryRecordWithTtlZero() {
        List<Rr> hello = records(MdnsMessages.announcement(SERVICE, false));
        List<Rr> goodbye = records(MdnsMessages.announcement(SERVICE, true));
        assertEquals(hello.stream().map(Rr::type).toList(), goodbye.stream().map(Rr::type).toList());
        assertEquals(List.of(MdnsMessages.PTR, MdnsMessages.SRV, MdnsMessages.TXT, MdnsMessages.A),
                goodbye.stream().map(Rr::type).toList());
        assertTrue(hello.stream().allMatch(r -> r.ttl > 0));
        assertTrue(goodbye.stream().allMatch(r -> r.ttl == 0));
    }

    /** A query: its id, then each question as an encoded name and its type (class in the top half). */
    static byte[] query(int id, Object... nameTypePairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The question count goes in a single byte, and the flags and the other three counts stay
        // zero.
        out.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 0, 0, 0, (byte) (nameTypePairs.length / 2), 0, 0, 0, 0, 0, 0});
        for (int i = 0; i < nameTypePairs.length; i += 2) {
            int typeAndClass = (Integer) nameTypePairs[i + 1];
            // The low half of the number is the type and the high half holds class bits. Or-ing in
            // 1 sets the class, so 12 gives class 1 and the example above gives 0x8001.
            int klass = typeAndClass >>> 16 | 1;
            // ISO-8859-1 maps each char to one byte, so the octal escapes in the test strings
            // reach the message as raw length and pointer bytes.
            out.writeBytes(((String) nameTypePairs[i]).getBytes(StandardCharsets.ISO_8859_1));
            // The type is written as one zero byte and then its low byte, so only types below 256
            // fit.
            out.writeBytes(new byte[] {0, (byte) typeAndClass, (byte) (klass >> 8), (byte) klass});
        }
        return out.toByteArray();
    }

    /** The answer and additional records of a response, whose names are never compressed. */
    static List<Rr> records(byte[] message) {
        ByteBuffer in = ByteBuffer.wrap(message);
        int questions = MdnsMessages.u16(message, 4);
        // Answer and additional counts are added, but the authority count at offset 8 is not, so
        // any authority records would be misread.
        int count = MdnsMessages.u16(message, 6) + MdnsMessages.u16(message, 10);
        in.position(12);
        for (int i = 0; i < questions; i++) {
            // The encoded name is one byte longer than its dotted text because of the terminating
            // zero, and four more bytes hold the question's type and class.
            in.position(in.position() + name(message, in.position()).length() + 1 + 4);
        }
        List<Rr> rrs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = name(message, in.position());
            in.position(in.position() + name.length() + 1);
            int type = in.getShort() & 0xFFFF;
            int klass = in.getShort() & 0xFFFF;
            // Masking reads the unsigned 32-bit TTL into a long, so it cannot come out negative.
            long ttl = in.getInt() & 0xFFFFFFFFL;
            byte[] data = new byte[in.getShort() & 0xFFFF];
            in.get(data);
            rrs.add(new Rr(name, type, klass, ttl, data));
        }
        return rrs;
    }

    /** The uncompressed name at {@code at}, dotted; as long in the message as its text, less one. */
    static String name(byte[] message, int at) {
        StringBuilder name = new StringBuilder();
        // Each step reads one label length byte and skips past it and the label, stopping at the
        // zero byte that ends the name, so a compression pointer is not followed.
        for (int size; (size = message[at] & 0xFF) != 0; at += size + 1) {
            name.append(new String(message, at + 1, size, StandardCharsets.UTF_8)).append('.');
        }
        return name.toString();
    }
}
