// Stand-in for the Windows RFCOMM listener (a Winsock AF_BTH/BTHPROTO_RFCOMM socket with its
// service record set by WSASetService): Bluetooth through Windows sockets is not to be had here,
// so it is not supported and Rfcomm.forThisSystem() gives none.
package usagemonitor.desktop.link;

import java.io.IOException;
import java.util.UUID;

/** Bluetooth RFCOMM through Windows sockets. */
final class WindowsRfcomm implements Rfcomm {

    static boolean supported() {
        return false;
    }

    @Override
    public Server listen(UUID service, String serviceName) throws IOException {
        throw new IOException("Bluetooth RFCOMM through Windows sockets is not supported here");
    }
}
