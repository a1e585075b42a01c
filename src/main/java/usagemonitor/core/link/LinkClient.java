/*
 * The phone's client for one computer's link. Both connect and pair run a Noise IK handshake as
 * initiator against the computer's known static key, with a hello as the first payload; split then
 * yields a LinkWire.Session that carries every later frame. Each outgoing call wraps a type byte
 * and body into one frame. receive turns incoming frames into Message values by their type byte
 * and skips types it does not know, so handshake, then any sends and receives, then close is the
 * order of use.
 */
package usagemonitor.core.link;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import usagemonitor.core.noise.HandshakeState;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.NumberedOrder;
import usagemonitor.core.payload.PayloadException;
import usagemonitor.core.scripts.ScriptControl;
import usagemonitor.core.scripts.ScriptEdit;
import usagemonitor.core.scripts.ScriptList;

/**
 * The phone's end of the link to one computer, over {@link LinkWire}.
 *
 * <p>Right after {@link #connect} the computer sends DATA, PAUSED or REVOKED unasked; the
 * rest comes as the phone asks or as the computer has news.
 */
public final class LinkClient implements Closeable {

    /**
     * Owned by this client; close ends it, and pair closes it itself when pairing fails.
     */
    private final LinkWire.Session session;

    private LinkClient(LinkWire.Session session) {
        this.session = session;
    }

    /** Opens the link as a paired phone; a computer that does not know this phone closes it. */
    public static LinkClient connect(InputStream in, OutputStream out, Closeable closer, StaticKeys phone,
            byte[] desktopKey, SecureRandom random) throws IOException, NoiseException {
        // The hello is the single HELLO_CONNECT byte; under IK the phone's static key travels
        // inside the first handshake message, so the computer has no other identity to check.
        return new LinkClient(handshake(in, out, closer, phone, desktopKey, random,
                new byte[] {LinkWire.HELLO_CONNECT}));
    }

    /**
     * Pairs with the computer of the link, proving its one-time secret. {@code codeSpent} runs once the
     * computer took the secret and is asking whether to allow this phone, named {@code phoneName} there.
     */
    public static LinkClient pair(InputStream in, OutputStream out, Closeable closer, StaticKeys mine,
            PairingLink link, String phoneName, SecureRandom random, Runnable codeSpent)
            throws IOException, NoiseException, PairRefusedException {
        // A null name is sent as empty. There is no length field: the name is every byte after the
        // secret. With a 16-byte secret and "Example phone" (13 UTF-8 bytes), the hello is 1 + 16
        // + 13 = 30 bytes.
        byte[] name = (phoneName == null ? "" : phoneName).getBytes(StandardCharsets.UTF_8);
        byte[] hello = new byte[1 + link.secret.length + name.length];
        hello[0] = LinkWire.HELLO_PAIR;
        System.arraycopy(link.secret, 0, hello, 1, link.secret.length);
        System.arraycopy(name, 0, hello, 1 + link.secret.length, name.length);
        // The handshake completes before codeSpent runs, so the secret counts as spent only once
        // the computer has read the hello and replied.
        var session = handshake(in, out, closer, mine, link.desktopKey, random, hello);
        var client = new LinkClient(session);
        try {
            // Runs before the blocking receive, because the computer may wait for a person to
            // allow the phone before it answers.
            codeSpent.run();
            byte[] answer = session.receive();
            if (answer == null) {
                throw new IOException("the computer closed the link");
            }
            // Only an ALLOWED first byte pairs; any other byte refuses. An empty answer throws
            // ArrayIndexOutOfBoundsException, which the catch below handles.
            if (answer[0] != LinkWire.ALLOWED) {
                throw new PairRefusedException();
            }
            return client;
        } catch (IOException | NoiseException | PairRefusedException | RuntimeException e) {
            client.close();
            throw e;
        }
    }

    private static LinkWire.Session handshake(InputStream in, OutputStream out, Closeable closer, StaticKeys mine,
            byte[] desktopKey, SecureRandom random, byte[] hello) throws IOException, NoiseException {
        // The prologue is mixed into the handshake hash, so both ends must use the same
        // LinkWire.PROLOGUE or the handshake fails.
        var hs = HandshakeState.initiator(HandshakeState.Pattern.IK, LinkWire.PROLOGUE, mine, desktopKey, random);
        // Exactly one message each way: the phone writes first, then reads the computer's reply.
        // split is valid only after both, and gives the two transport ciphers.
        LinkWire.write(out, hs.writeMessage(hello));
        hs.readMessage(LinkWire.readHandshake(in));
        return new LinkWire.Session(in, out, closer, hs.split());
    }

    /** The next message from the computer, or {@code null} when the link ended. */
    public Message receive() throws IOException, NoiseException, PayloadException {
        // Loops past frames of unknown type and returns only on a known one; a null frame means
        // the link ended.
        for (byte[] frame; (frame = session.receive()) != null; ) {
            // The body is everything after the type byte, which the decoders below read.
            byte[] body = Arrays.copyOfRange(frame, 1, frame.length);
            try {
                switch (frame[0]) {
                    case LinkWire.DATA:
                        return new Message(Message.Kind.DATA, LinkPayload.decode(body));
                    case LinkWire.PAUSED:
                        return new Message(Message.Kind.PAUSED);
                    case LinkWire.REVOKED:
                        return new Message(Message.Kind.REVOKED);
                    case LinkWire.ADDRESSES:
                        return new Message(Message.Kind.ADDRESSES, PairingLink.decodeAddresses(body));
                    case LinkWire.NAME:
                        return new Message(PcName.decode(body));
                    case LinkWire.SCRIPTS:
                        return new Message(ScriptList.decode(body));
                    case LinkWire.SCRIPT_DONE:
                        if (body.length != 3) {
                            throw new PayloadException("script answer: wrong length");
                        }
                        // The script number is an unsigned big-endian 16-bit value in the first
                        // two bytes, and the third byte is the result code. For example, {0x01,
                        // 0x02, 0x03} gives script 258 with result code 3.
                        return new Message((body[0] & 0xFF) << 8 | body[1] & 0xFF,
                                ScriptControl.Result.of(body[2] & 0xFF));
                    case LinkWire.SCRIPT_EDITED:
                        return new Message(ScriptEdit.Answer.decode(body));
                    case LinkWire.SLOT:
                        // SlotAsk reads the whole frame, type byte included, so it gets frame
                        // rather than body; a negative number means the frame was too short to
                        // hold one.
                        int number = SlotAsk.answerNumber(frame);
                        if (number < 0) {
                            throw new PayloadException("slot answer: too short");
                        }
                        return new Message(number, SlotAsk.answerBody(frame));
                    default:
                        // A pong, or something a newer computer sends.
                        break;
                }
            } catch (IllegalArgumentException e) {
                throw new PayloadException("link: " + e.getMessage());
            }
        }
        return null;
    }

    public void askAddresses() throws IOException, NoiseException {
        send(LinkWire.ASK_ADDRESSES);
    }

    public void askName() throws IOException, NoiseException {
        send(LinkWire.ASK_NAME);
    }

    /** Whether every change is wanted at once rather than paced. */
    public void live(boolean on) throws IOException, NoiseException {
        // One body byte: 1 for on, 0 for off.
        send(LinkWire.LIVE, (byte) (on ? 1 : 0));
    }

    public void saver(boolean dataSaver, boolean screenOff, boolean metered) throws IOException, NoiseException {
        // The three switches are ORed into a single body byte as separate bits.
        send(LinkWire.SAVER, (byte) ((dataSaver ? LinkWire.SAVER_ON : 0) | (screenOff ? LinkWire.SAVER_SCREEN_OFF : 0)
                | (metered ? LinkWire.SAVER_METERED : 0)));
    }

    /** The parts of the numbers this phone can read, as {@link LinkPayload#forPeer} flags. */
    public void knows(int flags) throws IOException, NoiseException {
        // ByteBuffer writes big-endian by default, so the flags go as four bytes, most significant
        // first.
        session.send(LinkWire.frame(LinkWire.KNOWS, ByteBuffer.allocate(4).putInt(flags).array()));
    }

    public void refresh() throws IOException, NoiseException {
        send(LinkWire.REFRESH);
    }

    public void askSlot(SlotAsk ask) throws IOException, NoiseException {
        // ask.encode already yields a whole frame, type byte included, so it is sent as is rather
        // than through LinkWire.frame.
        session.send(ask.encode());
    }

    public void order(NumberedOrder order) throws IOException, NoiseException {
        session.send(LinkWire.frame(LinkWire.ORDER, order.encode()));
    }

    /** A signed {@link ScriptControl} request. */
    public void setScript(byte[] request) throws IOException, NoiseException {
        // The request is passed through unchanged; any signature it carries was made by the
        // caller.
        session.send(LinkWire.frame(LinkWire.SET_SCRIPT, request));
    }

    /** A signed {@link ScriptEdit} request. */
    public void editScript(byte[] request) throws IOException, NoiseException {
        session.send(LinkWire.frame(LinkWire.EDIT_SCRIPT, request));
    }

    public void ping() throws IOException, NoiseException {
        send(LinkWire.PING);
    }

    /**
     * The body is varargs, so the ask, refresh and ping calls send a frame that is only a type
     * byte.
     */
    private void send(byte type, byte... body) throws IOException, NoiseException {
        session.send(LinkWire.frame(type, body));
    }

    @Override
    public void close() throws IOException {
        session.close();
    }

    /** The computer refused to pair: blocked, or not allowed in time. */
    public static final class PairRefusedException extends Exception {
        private static final long serialVersionUID = 1L;

        public PairRefusedException() {
            super("the computer did not allow this phone");
        }
    }

    /** One message from the computer; only the fields of its kind are set. */
    public static final class Message {

        /**
         * Holds only the kinds receive can return; pongs and unknown types never become a Message.
         */
        public enum Kind { ADDRESSES, NAME, SLOT, DATA, PAUSED, SCRIPTS, SCRIPT_DONE, SCRIPT_EDITED, REVOKED }

        public final Kind kind;
        public final List<String> addresses;
        public final String name;
        /** The script of a SCRIPT_DONE, or the ask number of a SLOT. */
        public final int script;
        /**
         * The bytes SlotAsk.answerBody takes from a SLOT frame, read together with the ask number
         * in script.
         */
        public final byte[] slot;
        public final LinkPayload payload;
        public final ScriptList scripts;
        public final ScriptControl.Result result;
        public final ScriptEdit.Answer edit;

        /**
         * The package-private constructors below each fill the fields of one kind and leave the
         * others null or 0.
         */
        private Message(Kind kind, List<String> addresses, String name, int script, byte[] slot,
                LinkPayload payload, ScriptList scripts, ScriptControl.Result result, ScriptEdit.Answer edit) {
            this.kind = kind;
            this.addresses = addresses;
            this.name = name;
            this.script = script;
            this.slot = slot;
            this.payload = payload;
            this.scripts = scripts;
            this.result = result;
            this.edit = edit;
        }

        Message(Kind kind) {
            this(kind, null, null, 0, null, null, null, null, null);
        }

        Message(Kind kind, LinkPayload payload) {
            this(kind, null, null, 0, null, payload, null, null, null);
        }

        Message(Kind kind, List<String> addresses) {
            this(kind, addresses, null, 0, null, null, null, null, null);
        }

        Message(String name) {
            this(Kind.NAME, null, name, 0, null, null, null, null, null);
        }

        Message(ScriptList scripts) {
            this(Kind.SCRIPTS, null, null, 0, null, null, scripts, null, null);
        }

        Message(int script, ScriptControl.Result result) {
            this(Kind.SCRIPT_DONE, null, null, script, null, null, null, result, null);
        }

        Message(ScriptEdit.Answer edit) {
            this(Kind.SCRIPT_EDITED, null, null, 0, null, null, null, null, edit);
        }

        /**
         * The byte[] second parameter keeps this apart from the SCRIPT_DONE constructor; here the
         * int is the slot's ask number, stored in script.
         */
        Message(int number, byte[] slot) {
            this(Kind.SLOT, null, null, number, slot, null, null, null, null);
        }
    }
}
