package usagemonitor.android.logic;

/**
 * Which link addresses are local hops: a private IPv4 address on this network (RFC 1918, or the
 * 100.64/10 block the desktop offers as well), read from the literal alone with no DNS lookup.
 */
public final class Discovery {

    private Discovery() {
    }

    /** The local hop as "host:port", or null when the host is not a private IPv4 literal or the port is out of range. */
    public static String address(String host, int port) {
        if (host == null || port < 1 || port > 65_535) return null;
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return null;
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}")) return null;
            o[i] = Integer.parseInt(parts[i]);
            if (o[i] > 255) return null;
        }
        boolean local = o[0] == 10
                || (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
                || (o[0] == 192 && o[1] == 168)
                || (o[0] == 100 && o[1] >= 64 && o[1] <= 127);
        return local ? host + ":" + port : null;
    }
}
