/*
 * Classifies IPv4 addresses as private and lists this machine's private addresses, which
 * privateAddresses gathers from up, non-loopback interfaces by testing each with isPrivate.
 */
package usagemonitor.desktop.link;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The private IPv4 addresses of this machine's interfaces. */
public final class NetworkAddresses {

    private NetworkAddresses() {
    }

    /** RFC 1918 plus the CGNAT block (100.64/10). */
    public static boolean isPrivate(InetAddress address) {
        // IPv6 addresses, including IPv6 link-local and unique-local ones, always count as not
        // private here.
        if (!(address instanceof Inet4Address)) {
            return false;
        }
        byte[] b = address.getAddress();
        // Bytes are signed in Java, so the mask is needed: 192 would otherwise read as -64 and
        // fail every comparison.
        int o1 = b[0] & 0xFF;
        int o2 = b[1] & 0xFF;
        return o1 == 10
                || (o1 == 172 && o2 >= 16 && o2 <= 31)
                || (o1 == 192 && o2 == 168)
                || (o1 == 100 && o2 >= 64 && o2 <= 127);
    }

    public static List<InetAddress> privateAddresses() {
        List<InetAddress> found = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (isPrivate(address)) {
                        found.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            // A failure anywhere in enumeration yields an empty list rather than the addresses
            // found so far.
            return List.of();
        }
        // Sorted by text, for a stable order.
        found.sort((a, b) -> a.getHostAddress().compareTo(b.getHostAddress()));
        return found;
    }
}
