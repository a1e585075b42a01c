package usagemonitor.desktop.link;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import usagemonitor.core.link.Channel;

/**
 * The Bluetooth RFCOMM listener this machine has: only Windows is supported, other systems get none.
 */
interface Rfcomm {

    Server listen(UUID service, String serviceName) throws IOException;

    /** A listening RFCOMM service. */
    interface Server extends Closeable {
        Channel accept() throws IOException;

        /** The local radio's address. */
        String radioAddress();
    }

    /**
     * Prints the low 48 bits, most significant byte first, as uppercase hex: 0x001A7DDA7113 gives
     * "00:1A:7D:DA:71:13", 17 characters; higher bits are ignored.
     */
    static String formatAddress(long address) {
        final var out = new StringBuilder(17);
        for (int i = 5; i >= 0; i--) {
            out.append(String.format(Locale.ROOT, "%02X", (address >>> (8 * i)) & 0xFF));
            if (i > 0) {
                out.append(':');
            }
        }
        return out.toString();
    }

    /** The tunnel this system has, or none. */
    static Rfcomm forThisSystem() {
        final var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Null on any other system, and on Windows when WindowsRfcomm reports no support.
        return os.startsWith("windows") && WindowsRfcomm.supported() ? new WindowsRfcomm() : null;
    }
}
