package usagemonitor.desktop.link;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * The answering half of mDNS: announces the service and answers queries for
 * it, multicast on {@code 224.0.0.251:5353}.
 *
 * <p>No probing for a unique name is done before announcing.
 */
public final class MdnsResponder implements Closeable {

    static final InetAddress GROUP;
    static final int PORT = 5353;

    static {
        try {
            GROUP = InetAddress.getByName("224.0.0.251");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final MdnsMessages.Service service;
    private final MulticastSocket socket;
    private final List<NetworkInterface> interfaces = new ArrayList<>();
    private volatile boolean running = true;

    private MdnsResponder(MdnsMessages.Service service, MulticastSocket socket) {
        this.service = service;
        this.socket = socket;
    }

    /**
     * Binds the multicast socket, joins the group, starts answering, and
     * announces. Fails if no interface could join the group.
     */
    public static MdnsResponder start(MdnsMessages.Service service) throws IOException {
        // An unbound socket is created first so that address reuse can be switched on before
        // binding; set after binding, it has no effect, and other mDNS responders on this machine
        // could not share port 5353.
        MulticastSocket socket = new MulticastSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(PORT));
        // Multicast TTL of 255, the value mDNS traffic is sent with.
        socket.setTimeToLive(255);
        MdnsResponder responder = new MdnsResponder(service, socket);
        // If no interface can join, the socket is closed here so the port is not held by a
        // responder that never started.
        try {
            // Join before answering.
            responder.join();
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
        // The receive loop starts before the announcement goes out, so queries prompted by the
        // announcement are already being read.
        responder.begin();
        responder.multicast(MdnsMessages.announcement(service, false));
        return responder;
    }

    /**
     * Answers queries arriving as plain UDP on the socket's port, with no
     * group membership: the same {@link #loop} against a socket that never
     * joins. Nothing is announced.
     */
    static MdnsResponder startUnicastOnly(MdnsMessages.Service service, InetSocketAddress bind) throws IOException {
        // Only a loopback bind address is accepted; any other throws IllegalArgumentException
        // before a socket is opened.
        if (!bind.getAddress().isLoopbackAddress()) {
            // With no group membership there is no network interface to
            // confine it to; confine it to the loopback instead.
            throw new IllegalArgumentException("loopback only");
        }
        return startUnicastOnly(service, new MulticastSocket(bind));
    }

    /** Answers on an already bound socket, without joining the group. */
    static MdnsResponder startUnicastOnly(MdnsMessages.Service service, MulticastSocket socket) throws IOException {
        MdnsResponder responder = new MdnsResponder(service, socket);
        responder.begin();
        return responder;
    }

    int localPort() {
        return socket.getLocalPort();
    }

    private void begin() {
        Thread.ofVirtual().name("mdns").start(this::loop);
    }

    private void join() throws IOException {
        // Only interfaces that own one of the service's addresses join. Two addresses on one card
        // join it once; an address with no interface is skipped.
        for (Inet4Address address : service.addresses) {
            NetworkInterface nic = NetworkInterface.getByInetAddress(address);
            if (nic == null || interfaces.contains(nic)) {
                continue;
            }
            try {
                socket.joinGroup(new InetSocketAddress(GROUP, PORT), nic);
                interfaces.add(nic);
            } catch (IOException e) {
                // One card that refuses is not a reason to abandon the rest.
            }
        }
        // At least one interface must have joined, or start fails.
        if (interfaces.isEmpty()) {
            throw new IOException("no interface for local discovery");
        }
    }

    private void loop() {
        // One 9000-byte buffer is reused for every datagram, and longer datagrams are cut to it.
        // Parsing stops at the packet's length, so bytes left from an earlier, longer packet are
        // never read.
        byte[] buffer = new byte[9000];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // When a receive fails, LinkServer.pause() decides what happens next: false ends
                // this thread, and true tries another receive.
                if (!LinkServer.pause()) {
                    return;
                }
                continue;
            }
            if (!fromOurNetworks(packet.getAddress())) {
                continue;
            }
            List<MdnsMessages.Question> questions = MdnsMessages.questions(packet.getData(), packet.getLength());
            if (questions.isEmpty()) {
                continue;
            }
            // A source port other than 5353 marks a direct query. Its 16-bit ID, the first two
            // header bytes, is echoed in the answer; otherwise -1 is passed.
            boolean direct = packet.getPort() != PORT;
            byte[] answer = MdnsMessages.answer(
                    questions, service, direct ? MdnsMessages.u16(packet.getData(), 0) : -1, false);
            // A null answer means none of the questions concern this service.
            if (answer == null) {
                continue;
            }
            try {
                if (direct || MdnsMessages.unicastWanted(questions)) {
                    // Direct queries and those asking for a unicast reply are
                    // answered at the sender's address rather than the group.
                    socket.send(new DatagramPacket(
                            answer, answer.length, packet.getAddress(), packet.getPort()));
                } else {
                    multicast(answer);
                }
            } catch (IOException | RuntimeException e) {
                // Not worth killing discovery over.
            }
        }
    }

    /** Only queries from private, link-local or loopback addresses are answered. */
    static boolean fromOurNetworks(InetAddress from) {
        // Only IPv4 private addresses count here; link-local and loopback are accepted for both
        // address families.
        return NetworkAddresses.isPrivate(from)
                || from.isLinkLocalAddress()
                || from.isLoopbackAddress();
    }

    private void multicast(byte[] bytes) {
        // The outgoing interface is switched before each send, so a copy goes out on every joined
        // card. A failure on one card does not stop the others.
        for (NetworkInterface nic : interfaces) {
            try {
                socket.setNetworkInterface(nic);
                socket.send(new DatagramPacket(bytes, bytes.length, GROUP, PORT));
            } catch (IOException e) {
                // The next interface may still answer.
            }
        }
    }

    /** Announces the goodbye and stops. */
    @Override
    public void close() {
        // Repeated calls do nothing, so the goodbye is sent at most once.
        if (!running) {
            return;
        }
        // Cleared first so the loop ends, rather than retrying, once the closed socket fails its
        // receive.
        running = false;
        // The goodbye is sent before the socket closes, since sending on a closed socket fails.
        multicast(MdnsMessages.announcement(service, true));
        socket.close();
    }
}
