package usagemonitor.core.link;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.SealedBox;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.PayloadException;
import usagemonitor.core.scripts.ScriptControl;
import usagemonitor.core.scripts.ScriptList;

/**
 * How scripts travel through a relay's store and forward.
 *
 * <ul>
 *   <li><b>Scripts copies</b> are sealed boxes addressed by a mailbox ID
 *       derived from a secret the computer and the phone share.</li>
 *   <li><b>Requests</b> are sealed to the computer and addressed by a box ID
 *       derived from a request key the pair shares.</li>
 * </ul>
 */
public final class RelayScripts {

    /** Store-and-forward: an ask carrying a sealed request. */
    public static final byte ROLE_ASK = 'A';
    /** Store-and-forward: take the named boxes. */
    public static final byte TAKE = 'T';
    /** Store-and-forward: closed. */
    public static final byte CLOSED = 'C';

    /** The size of a sealed request. */
    public static final int REQUEST_SEALED = 256;

    /** The version of a sealed request's contents. */
    public static final byte REQUEST_VERSION = 1;

    /** How long a request box survives, in milliseconds. */
    public static final long REQUEST_TTL_MS = 120_000L;

    /** The most boxes one take may name. */
    public static final int MAX_TAKE = 8;

    /** Polling interval, in milliseconds. */
    public static final long POLL_MS = 10_000L;

    /** The most asks per minute. */
    public static final int ASKS_PER_MINUTE = 6;

    /** The version of a copy inside the scripts box. */
    static final byte COPY_VERSION = 1;

    /**
     * Each derivation below has its own label, so the fetch key, request key, box ID and both
     * prologues differ even though they come from one pair.
     */
    private static final byte[] SCRIPTS_FETCH_LABEL =
            label("relay box scripts fetch/1");
    private static final byte[] SCRIPTS_PROLOGUE_LABEL =
            label("relay box scripts/1");
    private static final byte[] REQUEST_KEY_LABEL =
            label("relay requests/1");
    private static final byte[] REQUEST_ID_LABEL =
            label("relay request box id/1");
    private static final byte[] REQUEST_PROLOGUE_LABEL =
            label("relay request/1");

    private RelayScripts() {
    }

    private static byte[] label(String text) {
        // Every label starts with the same prefix.
        return ("stintmon " + text).getBytes(StandardCharsets.US_ASCII);
    }

    // -- The scripts box ------------------------------------------------------

    /**
     * The mailbox key a computer's scripts copy waits in, derived from a
     * secret only the computer and the phone know.
     */
    public static byte[] scriptsFetchKey(StaticKeys self, byte[] peerPublicKey)
            throws NoiseException {
        return SealedBox.pairSecret(self, peerPublicKey, SCRIPTS_FETCH_LABEL);
    }

    /**
     * Seal a copy of a computer's scripts for its store to hold.
     *
     * @param atMillis when the copy was taken
     * @param scripts the saved scripts, or {@code null} for none
     * @return a sealed copy, or {@code null} if the copy does not fit
     */
    public static byte[] sealScripts(StaticKeys self, byte[] peerPublicKey,
                                     long atMillis, ScriptList scripts,
                                     SecureRandom random)
            throws NoiseException, PayloadException {
        // A copy is the version, an on flag (0 when scripts is null), the 8-byte time, then the
        // encoded scripts. That makes a 10-byte header, and a null copy is exactly 10 bytes.
        byte[] encoded = scripts == null ? new byte[0] : scripts.encode();
        ByteBuffer copy = ByteBuffer.allocate(10 + encoded.length);
        copy.put(COPY_VERSION)
                .put((byte) (scripts == null ? 0 : 1))
                .putLong(atMillis)
                .put(encoded);
        // Too large a copy yields null rather than an exception, and nothing is sealed.
        byte[] padded = RelayBox.pack(copy.array());
        if (padded == null) {
            return null;
        }
        byte[] fetchKey = scriptsFetchKey(self, peerPublicKey);
        // openScripts must rebuild this same prologue from the same fetch key or the box will not
        // open.
        return SealedBox.seal(self, peerPublicKey,
                scriptsPrologue(RelayBox.mailboxId(fetchKey)), padded, random);
    }

    /** What a scripts box reads as. */
    public record Copy(long atMillis, boolean on, ScriptList scripts) {
    }

    /**
     * Read a sealed scripts copy.
     *
     * @throws NoiseException when the box was forged, sealed by another
     *     computer, or is not a copy
     */
    public static Copy openScripts(StaticKeys self, byte[] peerPublicKey,
                                   byte[] sealed) throws NoiseException {
        // Cheap size checks come before any key work: at most MAX_SEALED and a whole number of
        // blocks.
        if (sealed == null || sealed.length > RelayBox.MAX_SEALED
                || sealed.length % RelayBox.BLOCK != 0) {
            throw new NoiseException("not a script copy");
        }
        byte[] fetchKey = scriptsFetchKey(self, peerPublicKey);
        SealedBox.Opened opened = SealedBox.open(self,
                scriptsPrologue(RelayBox.mailboxId(fetchKey)), sealed);
        // Opening does not by itself require this peer as sender, so a box sealed by any other key
        // is refused here.
        if (!Primitives.equal(opened.sender(), peerPublicKey)) {
            throw new NoiseException("sealed by another computer");
        }
        byte[] copy = RelayBox.unpack(opened.payload());
        // The header needs the current version and a flag of exactly 0 or 1.
        if (copy.length < 10 || copy[0] != COPY_VERSION
                || (copy[1] != 0 && copy[1] != 1)) {
            throw new NoiseException("not a script copy");
        }
        long atMillis = ByteBuffer.wrap(copy, 2, 8).getLong();
        if (copy[1] == 0) {
            // An off copy carries nothing after its header.
            if (copy.length != 10) {
                throw new NoiseException("not a script copy");
            }
            return new Copy(atMillis, false, null);
        }
        try {
            return new Copy(atMillis, true, ScriptList.decode(
                    Arrays.copyOfRange(copy, 10, copy.length)));
        } catch (PayloadException e) {
            // A decode failure is reported as NoiseException, so callers handle one exception type
            // for any bad box.
            throw new NoiseException("not a script copy");
        }
    }

    // -- Script requests ------------------------------------------------------

    /**
     * The key a computer's request boxes are sealed under, derived from a
     * secret only the computer and the phone know.
     */
    public static byte[] requestKey(StaticKeys self, byte[] peerPublicKey)
            throws NoiseException {
        return SealedBox.pairSecret(self, peerPublicKey, REQUEST_KEY_LABEL);
    }

    /**
     * The box ID requests for a computer are written to.
     */
    public static byte[] requestBoxId(byte[] requestKey) {
        // Only a 32-byte key is accepted. The box ID is always 32 bytes.
        if (requestKey == null || requestKey.length != 32) {
            throw new IllegalArgumentException("request key must be 32 bytes");
        }
        return Primitives.sha256(REQUEST_ID_LABEL, requestKey);
    }

    /**
     * Seal a script-control request for the relay's store.
     *
     * @param request the packed {@link usagemonitor.core.scripts.ScriptControl}
     *     request
     */
    public static byte[] sealRequest(StaticKeys self, byte[] peerPublicKey,
                                     byte[] request, SecureRandom random)
            throws NoiseException {
        // Only a request of exactly ScriptControl.LENGTH bytes is sealed.
        if (request == null || request.length != ScriptControl.LENGTH) {
            throw new IllegalArgumentException(
                    "only an on/off request goes through the relay");
        }
        // The decoded value is discarded. Only the exception on an invalid request matters.
        ScriptControl.decode(request); // Refuse what the computer would refuse.
        // Every request is padded to 160 bytes: version, request, zero filler. openRequest expects
        // 160 bytes inside and REQUEST_SEALED (256) outside, so changing one needs the other.
        byte[] padded = new byte[160];
        padded[0] = REQUEST_VERSION;
        System.arraycopy(request, 0, padded, 1, request.length);
        byte[] key = requestKey(self, peerPublicKey);
        return SealedBox.seal(self, peerPublicKey,
                requestPrologue(requestBoxId(key)), padded, random);
    }

    /**
     * Open a sealed request box.
     *
     * @throws NoiseException if it was sealed by another phone or is not a
     *     request
     */
    public static byte[] openRequest(StaticKeys self, byte[] peerPublicKey,
                                     byte[] sealed) throws NoiseException {
        // Any length other than REQUEST_SEALED is refused before deriving keys.
        if (sealed == null || sealed.length != REQUEST_SEALED) {
            throw new NoiseException("not a request");
        }
        byte[] key = requestKey(self, peerPublicKey);
        SealedBox.Opened opened = SealedBox.open(self,
                requestPrologue(requestBoxId(key)), sealed);
        if (!Primitives.equal(opened.sender(), peerPublicKey)) {
            throw new NoiseException("sealed by another phone");
        }
        byte[] padded = opened.payload();
        // Only a 160-byte payload with the current version is a request.
        if (padded.length != 160 || padded[0] != REQUEST_VERSION) {
            throw new NoiseException("not a request");
        }
        // The filler after the request must be zero.
        for (int i = 1 + ScriptControl.LENGTH; i < padded.length; i++) {
            if (padded[i] != 0) {
                throw new NoiseException("not a request");
            }
        }
        // The request is checked again after opening, and any decode failure becomes
        // NoiseException.
        byte[] request = Arrays.copyOfRange(padded, 1, 1 + ScriptControl.LENGTH);
        try {
            ScriptControl.decode(request);
            return request;
        } catch (IllegalArgumentException e) {
            throw new NoiseException("not a request");
        }
    }

    /** The prologue a scripts box is sealed with. */
    static byte[] scriptsPrologue(byte[] mailboxId) {
        return prologue(SCRIPTS_PROLOGUE_LABEL, mailboxId);
    }

    /** The prologue a request box is sealed with. */
    static byte[] requestPrologue(byte[] requestBoxId) {
        return prologue(REQUEST_PROLOGUE_LABEL, requestBoxId);
    }

    private static byte[] prologue(byte[] label, byte[] value) {
        // The prologue is the label followed by the ID, with no separator.
        byte[] prologue = Arrays.copyOf(label, label.length + value.length);
        System.arraycopy(value, 0, prologue, label.length, value.length);
        return prologue;
    }

    // -- Framing --------------------------------------------------------------

    /** A store-and-forward ask: the request key, then one sealed request. */
    public static byte[] ask(byte[] requestKey, byte[] sealedRequest) {
        if (requestKey == null || requestKey.length != 32) {
            throw new IllegalArgumentException("request key must be 32 bytes");
        }
        if (sealedRequest == null || sealedRequest.length != REQUEST_SEALED) {
            throw new IllegalArgumentException(
                    "a sealed request is 256 bytes");
        }
        // An ask is MAGIC, the role byte, the 32-byte request key, then the 256-byte sealed
        // request.
        byte[] ask = new byte[RelayBox.MAGIC.length + 1
                + requestKey.length + sealedRequest.length];
        System.arraycopy(RelayBox.MAGIC, 0, ask, 0,
                RelayBox.MAGIC.length);
        ask[RelayBox.MAGIC.length] = ROLE_ASK;
        System.arraycopy(requestKey, 0, ask, RelayBox.MAGIC.length + 1,
                requestKey.length);
        System.arraycopy(sealedRequest, 0, ask,
                RelayBox.MAGIC.length + 1 + requestKey.length,
                sealedRequest.length);
        return ask;
    }

    /**
     * A take message: the box IDs to hand over.
     */
    public static byte[] take(java.util.List<byte[]> boxIds) {
        // A null list throws. An empty list gives a 2-byte message with count 0.
        if (boxIds.size() > MAX_TAKE) {
            throw new IllegalArgumentException("at most " + MAX_TAKE + " boxes");
        }
        // Two header bytes plus 32 per box, so eight boxes take 258 bytes.
        byte[] message = new byte[2 + 32 * boxIds.size()];
        message[0] = TAKE;
        // MAX_TAKE keeps the count well inside one byte.
        message[1] = (byte) boxIds.size();
        int at = 2;
        for (byte[] boxId : boxIds) {
            // A bad ID throws partway through. No partial message is returned.
            if (boxId == null || boxId.length != 32) {
                throw new IllegalArgumentException("a box ID is 32 bytes");
            }
            System.arraycopy(boxId, 0, message, at, boxId.length);
            at += boxId.length;
        }
        return message;
    }
}
