package usagemonitor.desktop.link;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Consumer;

import usagemonitor.core.link.Channel;

/**
 * Takes phone connections over Bluetooth RFCOMM and hands each one on, as the
 * link's sockets do. Once an accept fails, the listener stops.
 */
final class BluetoothListener {

    /** The RFCOMM service a phone looks this computer up by. */
    static final UUID SERVICE_UUID = UUID.fromString("668bfb07-b159-49cf-b2be-0b6629c1f36c");
    static final String SERVICE_NAME = "Stintmon phone link";

    private final Rfcomm.Server server;
    private final Consumer<Channel> handler;
    private volatile boolean running = true;

    private BluetoothListener(Rfcomm.Server server, Consumer<Channel> handler) {
        this.server = server;
        this.handler = handler;
    }

    /** Registers the service and accepts connections on a thread of its own. */
    static BluetoothListener start(Rfcomm rfcomm, Consumer<Channel> handler) throws IOException {
        BluetoothListener listener = new BluetoothListener(rfcomm.listen(SERVICE_UUID, SERVICE_NAME), handler);
        Thread.ofVirtual().name("bluetooth-accept").start(listener::loop);
        return listener;
    }

    private void loop() {
        try {
            while (running) {
                handler.accept(server.accept());
            }
        } catch (IOException | RuntimeException e) {
            // The radio went away, or the listener was closed.
        } finally {
            close();
        }
    }

    boolean running() {
        return running;
    }

    /** The local radio's address, as {@code AA:BB:CC:DD:EE:FF}. */
    String radioAddress() {
        return server.radioAddress();
    }

    void close() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // Nothing more to stop.
        }
    }
}
