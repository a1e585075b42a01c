package usagemonitor.core.link;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A two-way byte stream to the other end of the link: a socket, a relay pipe
 * or a Bluetooth connection.
 */
public interface Channel extends Closeable {

    InputStream in();

    OutputStream out();

    /** How long a read may wait before the channel gives up, 0 for no limit. */
    void setReadTimeout(int ms);

    /** A socket as a channel; its own timeout does the waiting. */
    static Channel of(Socket socket) {
        return new Channel() {
            // The socket's streams are fetched on use, so a broken socket fails there.
            private final InputStream in = new InputStream() {
                @Override
                public int read() throws IOException {
                    return socket.getInputStream().read();
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return socket.getInputStream().read(buffer, offset, length);
                }
            };
            private final OutputStream out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    socket.getOutputStream().write(b);
                }

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {
                    socket.getOutputStream().write(buffer, offset, length);
                }

                @Override
                public void flush() throws IOException {
                    socket.getOutputStream().flush();
                }
            };

            @Override
            public InputStream in() {
                return in;
            }

            @Override
            public OutputStream out() {
                return out;
            }

            @Override
            public void setReadTimeout(int ms) {
                try {
                    socket.setSoTimeout(ms);
                } catch (SocketException closed) {
                    // A closed socket fails its next read anyway.
                }
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }

    /** Streams with no timeout of their own, such as Bluetooth, timed out by closing them. */
    static Channel of(InputStream in, OutputStream out, Closeable closer) {
        return new WatchedChannel(in, out, closer);
    }
}
