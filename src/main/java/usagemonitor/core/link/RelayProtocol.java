package usagemonitor.core.link;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import usagemonitor.core.noise.Primitives;

/**
 * The wire protocol for relayed contact.
 *
 * <ul>
 *   <li>A phone and a computer meet in a <em>room</em> named by a hash of
 *       the computer's public key.</li>
 *   <li>A connection is accepted by announcing a 16-byte <em>token</em>.</li>
 *   <li>Possession of the room's key is shown with a keyed proof over a
 *       challenge.</li>
 * </ul>
 */
public final class RelayProtocol {

    /** Hello role of a phone: carries the room. */
    public static final byte ROLE_PHONE = 'P';
    /** Hello role of a computer: carries its public key. */
    public static final byte ROLE_HOST = 'H';
    /** Hello role of an accepting connection: carries the token. */
    public static final byte ROLE_ACCEPT = 'A';

    /**
     * Every hello is these four bytes, then the role byte, then the role's payload. A phone hello
     * is 4 + 1 + 32 = 37 bytes, and an accept hello is 4 + 1 + 16 = 21.
     */
    public static final byte[] MAGIC = {'O', 'R', 'L', '1'};

    /** Relay byte: the computer's hello was accepted. */
    public static final byte HOST_OK = 1;

    /** Relay byte: a new phone. */
    public static final byte NEW_PHONE = 'N';
    /** Relay byte: keepalive. */
    public static final byte KEEPALIVE = 'K';

    /** The length of a token. */
    public static final int TOKEN_LEN = 16;

    /** The length of a challenge. */
    public static final int CHALLENGE_LEN = 16;

    /** A relay address is its room with this prefix. */
    public static final String ADDRESS_PREFIX = "r/";

    /**
     * The label keeps the room hash apart from other hashes of the same key. Changing its text
     * moves every computer to a different room.
     */
    private static final byte[] ROOM_LABEL =
            "stintmon relay room/1".getBytes(StandardCharsets.US_ASCII);

    /**
     * The proof needs its own label so it cannot equal any other value keyed the same way.
     */
    private static final byte[] PROOF_LABEL =
            "stintmon relay host/1".getBytes(StandardCharsets.US_ASCII);

    private RelayProtocol() {
    }

    /**
     * The room a computer can be reached in, derived from its public key.
     */
    public static byte[] room(byte[] hostPublicKey) {
        // Only a 32-byte key names a room. A null key or one of any other length is refused before
        // hashing.
        if (hostPublicKey == null || hostPublicKey.length != 32) {
            throw new IllegalArgumentException("desktop key must be 32 bytes");
        }
        // The label is passed ahead of the key, so the room is always 32 bytes whatever the key.
        return Primitives.sha256(ROOM_LABEL, hostPublicKey);
    }

    /** A phone's hello, carrying the room of the given computer key. */
    public static byte[] phoneHello(byte[] hostPublicKey) {
        return hello(ROLE_PHONE, room(hostPublicKey));
    }

    /**
     * A computer's hello, carrying its public key.
     */
    public static byte[] hostHello(byte[] hostPublicKey) {
        if (hostPublicKey == null || hostPublicKey.length != 32) {
            throw new IllegalArgumentException("desktop key must be 32 bytes");
        }
        return hello(ROLE_HOST, hostPublicKey);
    }

    /** The hello that accepts a connection by its token. */
    public static byte[] acceptHello(byte[] token) {
        if (token == null || token.length != TOKEN_LEN) {
            throw new IllegalArgumentException("token must be " + TOKEN_LEN + " bytes");
        }
        return hello(ROLE_ACCEPT, token);
    }

    /**
     * Layout is magic, role, then the association copied unchanged. The caller has already checked
     * its length.
     */
    private static byte[] hello(byte role, byte[] association) {
        byte[] hello = new byte[MAGIC.length + 1 + association.length];
        System.arraycopy(MAGIC, 0, hello, 0, MAGIC.length);
        hello[MAGIC.length] = role;
        System.arraycopy(association, 0, hello, MAGIC.length + 1, association.length);
        return hello;
    }

    /**
     * The proof that the room's key is held: an HMAC over the given values.
     */
    public static byte[] proof(byte[] hostPublicKey, byte[] challenge,
                               byte[] phoneEphemeral, byte[] hostEphemeral) {
        // The host's public key is the HMAC key. Both sides must pass the label, challenge and
        // both ephemerals in this order to get equal proofs.
        return Primitives.hmac(hostPublicKey, PROOF_LABEL,
                challenge, phoneEphemeral, hostEphemeral);
    }

    /** Whether an address works through a relay. */
    public static boolean isRelay(String address) {
        // A null address counts as direct, not relayed.
        return address != null && address.startsWith(ADDRESS_PREFIX);
    }

    /** The address a computer shows for a room. */
    public static String relayAddress(String room) {
        return ADDRESS_PREFIX + room;
    }

    /**
     * Read exactly {@code length} bytes or fail.
     */
    public static byte[] readExactly(InputStream in, int length) throws IOException {
        // A length of zero returns an empty array without reading.
        byte[] buffer = new byte[length];
        int got = 0;
        // A single read may return fewer bytes than asked, so keep reading until the buffer is
        // full. End of stream partway through is an error.
        while (got < length) {
            int n = in.read(buffer, got, length - got);
            if (n < 0) {
                throw new EOFException("stream ended early");
            }
            got += n;
        }
        return buffer;
    }
}
