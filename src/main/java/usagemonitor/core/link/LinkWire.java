package usagemonitor.core.link;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import usagemonitor.core.noise.CipherState;
import usagemonitor.core.noise.HandshakeState;
import usagemonitor.core.noise.NoiseException;

/**
 * The phone link on the wire, shared by both ends.
 *
 * <p>The phone opens a {@code Noise_IK_25519_ChaChaPoly_SHA256} handshake to the computer's
 * key. Its first payload is {@link #HELLO_CONNECT}, or {@link #HELLO_PAIR} followed by the
 * pairing link's 16-byte secret and the phone's name. The computer answers only a phone it
 * knows, or one that proves an open pairing secret; anyone else gets the connection closed.
 *
 * <p>Every message, handshake or not, is a 2-byte big-endian length and that many bytes.
 * After the handshake each message is sealed, and its plaintext is a type byte and a body.
 */
public final class LinkWire {

    public static final byte[] PROLOGUE = "stintmon link/1".getBytes(StandardCharsets.US_ASCII);

    /** The most bytes one message may take on the wire. */
    public static final int MAX_MESSAGE = 65_535;
    /** The most bytes a frame (type byte and body) may take. */
    public static final int MAX_FRAME = MAX_MESSAGE - CipherState.TAG;

    public static final byte HELLO_CONNECT = 0;
    public static final byte HELLO_PAIR = 1;

    // From the phone.
    public static final byte ASK_ADDRESSES = 'A';
    public static final byte ASK_NAME = 'N';
    /** Body: 1 when every change is wanted at once. */
    public static final byte LIVE = 'L';
    /** Body: one byte of {@link #SAVER_ON}, {@link #SAVER_SCREEN_OFF}, {@link #SAVER_METERED}. */
    public static final byte SAVER = 'V';
    /** Body: the 4-byte flags of the parts the phone can read ({@code LinkPayload.forPeer}). */
    public static final byte KNOWS = 'K';
    public static final byte REFRESH = 'R';
    /** The whole frame is {@link SlotAsk#encode()}, whose first byte this is. */
    public static final byte SLOT_ASK = 48;
    public static final byte ORDER = 'O';
    public static final byte SET_SCRIPT = 'C';
    public static final byte EDIT_SCRIPT = 'E';
    public static final byte PING = 'P';

    // From the computer.
    public static final byte ADDRESSES = 'a';
    public static final byte NAME = 'n';
    /** The whole frame is {@link SlotAsk#answer}, whose first byte this is. */
    public static final byte SLOT = 49;
    public static final byte DATA = 'd';
    public static final byte PAUSED = 'p';
    public static final byte SCRIPTS = 's';
    public static final byte SCRIPT_DONE = 'c';
    public static final byte SCRIPT_EDITED = 'e';
    public static final byte REVOKED = 'r';
    public static final byte PONG = 'k';
    /** Pairing: the person at the computer allowed the phone. */
    public static final byte ALLOWED = 'y';
    /** Pairing: blocked, or not allowed in time. */
    public static final byte NOT_ALLOWED = 'x';

    public static final int SAVER_ON = 1;
    public static final int SAVER_SCREEN_OFF = 2;
    public static final int SAVER_METERED = 4;

    private LinkWire() {
    }

    /** A type byte followed by a body. */
    public static byte[] frame(byte type, byte[] body) {
        byte[] frame = new byte[1 + body.length];
        frame[0] = type;
        System.arraycopy(body, 0, frame, 1, body.length);
        return frame;
    }

    public static void write(OutputStream out, byte[] message) throws IOException {
        if (message.length > MAX_MESSAGE) {
            throw new IOException("message too long");
        }
        byte[] framed = new byte[2 + message.length];
        framed[0] = (byte) (message.length >> 8);
        framed[1] = (byte) message.length;
        System.arraycopy(message, 0, framed, 2, message.length);
        out.write(framed);
        out.flush();
    }

    /** The next message, or {@code null} when the stream ends between messages. */
    public static byte[] read(InputStream in) throws IOException {
        int high = in.read();
        if (high < 0) {
            return null;
        }
        int low = in.read();
        if (low < 0) {
            throw new EOFException("stream ended early");
        }
        return RelayProtocol.readExactly(in, high << 8 | low);
    }

    /** Reads a handshake message that must come. */
    public static byte[] readHandshake(InputStream in) throws IOException {
        byte[] message = read(in);
        if (message == null) {
            throw new EOFException("the other end closed the link");
        }
        return message;
    }

    /** A link after its handshake: frames go out and come in sealed. */
    public static final class Session implements Closeable {
        private final InputStream in;
        private final OutputStream out;
        private final Closeable closer;
        private final CipherState send;
        private final CipherState receive;

        public Session(InputStream in, OutputStream out, Closeable closer, HandshakeState.Transport transport) {
            this.in = in;
            this.out = out;
            this.closer = closer;
            this.send = transport.send();
            this.receive = transport.receive();
        }

        /** Seals and writes one frame; safe from several threads. */
        public synchronized void send(byte[] frame) throws IOException, NoiseException {
            if (frame.length > MAX_FRAME) {
                throw new IOException("frame too long");
            }
            write(out, send.encrypt(null, frame));
        }

        /** The next frame, or {@code null} at the end; a frame that does not open ends the link. */
        public byte[] receive() throws IOException, NoiseException {
            byte[] sealed = read(in);
            if (sealed == null) {
                return null;
            }
            byte[] frame = receive.decrypt(null, sealed);
            if (frame.length == 0) {
                throw new NoiseException("empty frame");
            }
            return frame;
        }

        @Override
        public void close() throws IOException {
            closer.close();
        }
    }
}
