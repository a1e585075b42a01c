package usagemonitor.desktop.link;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The DNS messages {@link MdnsResponder} reads and sends (RFC 6762): queries
 * in, and answers and announcements of the link's DNS-SD service (RFC 6763)
 * out, with its PTR, SRV, TXT and A records.
 *
 * <p>The service is {@value #SERVICE_TYPE}; each computer is the instance
 * "Stintmon &lt;id&gt;", on the host "stintmon-&lt;id&gt;.local.", with its id
 * again in the TXT record as {@code id=<id>}.
 */
final class MdnsMessages {

    /** The service type a phone browses for. */
    static final String SERVICE_TYPE = "_stintmon._tcp.local.";
    /** The name a browser asks to list every service type (RFC 6763 section 9). */
    static final String SERVICE_TYPES = "_services._dns-sd._udp.local.";

    static final int A = 1;
    static final int PTR = 12;
    static final int TXT = 16;
    static final int SRV = 33;
    static final int ANY = 255;
    private static final int IN = 1;
    /** In a question's class it asks for a unicast reply; in a record's, it flushes older copies. */
    private static final int TOP_BIT = 0x8000;

    /** Records that name a host last two minutes, the others 75 (RFC 6762 section 10). */
    private static final int HOST_TTL = 120;
    private static final int OTHER_TTL = 4500;
    /** The longest a legacy unicast answer may be kept (RFC 6762 section 6.7). */
    private static final int LEGACY_TTL = 10;

    /** The records this computer has. */
    private enum Record { TYPES, PTR, SRV, TXT, A }

    private MdnsMessages() {
    }

    /** What is advertised: the computer's id, the link's port and its addresses. */
    static final class Service {
        final String id;
        final int port;
        final List<Inet4Address> addresses;

        Service(String id, int port, List<Inet4Address> addresses) {
            this.id = id;
            this.port = port;
            this.addresses = List.copyOf(addresses);
        }

        String instance() {
            return "Stintmon " + id + "." + SERVICE_TYPE;
        }

        String host() {
            return "stintmon-" + id + ".local.";
        }
    }

    /** One question of a query; {@code unicast} is its QU bit. */
    record Question(String name, int type, boolean unicast) {
    }

    /** The questions of a query, none when the packet is no query or is malformed. */
    static List<Question> questions(byte[] data, int length) {
        // A response, or an opcode other than a standard query.
        if (length < 12 || (data[2] & 0xF8) != 0) {
            return List.of();
        }
        List<Question> questions = new ArrayList<>();
        int[] at = {12};
        try {
            for (int i = u16(data, 4); i > 0; i--) {
                String name = name(data, length, at);
                if (at[0] + 4 > length) {
                    return List.of();
                }
                int type = u16(data, at[0]);
                int klass = u16(data, at[0] + 2);
                at[0] += 4;
                if ((klass & ~TOP_BIT) == IN || (klass & ~TOP_BIT) == ANY) {
                    questions.add(new Question(name, type, (klass & TOP_BIT) != 0));
                }
            }
        } catch (IllegalArgumentException malformed) {
            return List.of();
        }
        return questions;
    }

    /**
     * The name at {@code at[0]}, following compression pointers, which may only
     * point back; {@code at[0]} is moved past the name as it stands in place.
     */
    private static String name(byte[] data, int length, int[] at) {
        StringBuilder name = new StringBuilder();
        int pos = at[0];
        boolean jumped = false;
        while (true) {
            if (pos >= length) {
                throw new IllegalArgumentException("name past the end");
            }
            int size = data[pos] & 0xFF;
            if (size == 0) {
                if (!jumped) {
                    at[0] = pos + 1;
                }
                return name.length() == 0 ? "." : name.toString();
            }
            if ((size & 0xC0) == 0xC0) {
                if (pos + 1 >= length) {
                    throw new IllegalArgumentException("pointer past the end");
                }
                int target = (size & 0x3F) << 8 | data[pos + 1] & 0xFF;
                if (target >= pos) {
                    throw new IllegalArgumentException("pointer forward");
                }
                if (!jumped) {
                    at[0] = pos + 2;
                }
                jumped = true;
                pos = target;
                continue;
            }
            if (size > 63 || pos + 1 + size > length) {
                throw new IllegalArgumentException("bad label");
            }
            name.append(new String(data, pos + 1, size, StandardCharsets.UTF_8)).append('.');
            if (name.length() > 255) {
                throw new IllegalArgumentException("name too long");
            }
            pos += 1 + size;
        }
    }

    /**
     * The answer to these questions, or {@code null} when none is about this
     * service. {@code id} is the query's id for a legacy unicast query (one not
     * sent from port 5353), which is then answered as a plain DNS server would,
     * else -1.
     */
    static byte[] answer(List<Question> questions, Service service, int id, boolean goodbye) {
        Set<Record> answers = EnumSet.noneOf(Record.class);
        Set<Record> extra = EnumSet.noneOf(Record.class);
        for (Question q : questions) {
            boolean any = q.type == ANY;
            if (q.name.equalsIgnoreCase(SERVICE_TYPES) && (any || q.type == PTR)) {
                answers.add(Record.TYPES);
            } else if (q.name.equalsIgnoreCase(SERVICE_TYPE) && (any || q.type == PTR)) {
                answers.add(Record.PTR);
                extra.addAll(EnumSet.of(Record.SRV, Record.TXT, Record.A));
            } else if (q.name.equalsIgnoreCase(service.instance())) {
                if (any || q.type == SRV) {
                    answers.add(Record.SRV);
                    extra.add(Record.A);
                }
                if (any || q.type == TXT) {
                    answers.add(Record.TXT);
                }
            } else if (q.name.equalsIgnoreCase(service.host()) && (any || q.type == A)) {
                answers.add(Record.A);
            }
        }
        extra.removeAll(answers);
        boolean legacy = id >= 0;
        return message(legacy ? id : 0, legacy ? questions : List.of(), answers, extra, service,
                goodbye ? 0 : legacy ? LEGACY_TTL : Integer.MAX_VALUE, !legacy);
    }

    /** The unsolicited announcement of every record; a goodbye has them all at TTL 0. */
    static byte[] announcement(Service service, boolean goodbye) {
        return message(0, List.of(), EnumSet.of(Record.PTR, Record.SRV, Record.TXT, Record.A),
                EnumSet.noneOf(Record.class), service, goodbye ? 0 : Integer.MAX_VALUE, true);
    }

    /** The big-endian 16-bit number at {@code at}. */
    static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
    }

    /** Whether any question asks for a unicast reply. */
    static boolean unicastWanted(List<Question> questions) {
        return questions.stream().anyMatch(Question::unicast);
    }

    /** A response, or {@code null} when it would answer nothing. */
    private static byte[] message(int id, List<Question> echoed, Set<Record> answers, Set<Record> extra,
            Service service, int maxTtl, boolean flush) {
        Out body = new Out();
        for (Question q : echoed) {
            body.name(q.name);
            body.u16(q.type);
            body.u16(IN);
        }
        int answered = 0;
        for (Record r : answers) {
            answered += body.record(r, service, maxTtl, flush);
        }
        if (answered == 0) {
            return null;
        }
        int added = 0;
        for (Record r : extra) {
            added += body.record(r, service, maxTtl, flush);
        }
        Out out = new Out();
        out.u16(id);
        out.u16(0x8400);    // a response, authoritative
        out.u16(echoed.size());
        out.u16(answered);
        out.u16(0);
        out.u16(added);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** A message being written; names are written whole, never compressed. */
    private static final class Out extends ByteArrayOutputStream {

        void u16(int value) {
            write(value >> 8);
            write(value);
        }

        void name(String name) {
            for (String label : name.split("\\.")) {
                if (!label.isEmpty()) {
                    text(label);
                }
            }
            write(0);
        }

        void text(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            write(bytes.length);
            writeBytes(bytes);
        }

        /** Writes a record (each address its own A record) and returns how many were written. */
        int record(Record r, Service service, int maxTtl, boolean flush) {
            if (r == Record.A) {
                for (Inet4Address address : service.addresses) {
                    head(service.host(), A, Math.min(maxTtl, HOST_TTL), flush);
                    u16(4);
                    writeBytes(address.getAddress());
                }
                return service.addresses.size();
            }
            // PTR records are shared: other computers have their own under the same name.
            Out data = new Out();
            switch (r) {
                case TYPES -> {
                    head(SERVICE_TYPES, PTR, Math.min(maxTtl, OTHER_TTL), false);
                    data.name(SERVICE_TYPE);
                }
                case PTR -> {
                    head(SERVICE_TYPE, PTR, Math.min(maxTtl, OTHER_TTL), false);
                    data.name(service.instance());
                }
                case SRV -> {
                    head(service.instance(), SRV, Math.min(maxTtl, HOST_TTL), flush);
                    data.u16(0);    // priority
                    data.u16(0);    // weight
                    data.u16(service.port);
                    data.name(service.host());
                }
                default -> {
                    head(service.instance(), TXT, Math.min(maxTtl, OTHER_TTL), flush);
                    data.text("id=" + service.id);
                }
            }
            u16(data.size());
            writeBytes(data.toByteArray());
            return 1;
        }

        private void head(String name, int type, int ttl, boolean flush) {
            name(name);
            u16(type);
            u16(flush ? IN | TOP_BIT : IN);
            u16(ttl >>> 16);
            u16(ttl);
        }
    }
}
