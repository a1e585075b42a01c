package usagemonitor.core.scripts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.text.ChangedScriptWords;

/**
 * Asking the collector to start or stop one of its scripts from the phone.
 *
 * <p>
 * Every request carries the number of the script asked about and the time it
 * was made, and is checked against both before it is answered: the number, so
 * a request cannot be replayed against another script, the time, because a
 * recording of a push is indistinguishable from the genuine thing except by
 * when it arrives.
 *
 * <p>
 * The answer says what the collector did, not why it did it.
 */
public final class ScriptControl {

	public static final int VERSION = 1;

	/** The largest script number the collector lists. */
	public static final int MAX_ID = 9999;

	public static final int MIN_ID = 1;

	public static final int NONCE_LEN = 16;

	public static final int MAC_LEN = 32;

	/**
	 * Layout is version, script (2 bytes), on (1 byte), nonce, time (8 bytes), tag: 1 + 2 + 1 + 16
	 * + 8 + 32 = 60.
	 */
	public static final int LENGTH = 1 + 2 + 1 + NONCE_LEN + 8 + MAC_LEN;// 60

	private static final byte[] KEY_LABEL = "stintmon script control key/1".getBytes(StandardCharsets.US_ASCII);

	private static final byte[] MAC_LABEL = "stintmon script control/1".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The codes are written on the wire, so keep them fixed. They differ from ScriptEdit's codes,
	 * whose CLOCK is 4 rather than 2.
	 */
	public enum Result {
		DONE(0, "Done"),
		NOT_ALLOWED(1, "This script can't be turned on or off from the phone"),
		CLOCK(2, "This phone's clock is too far from the computer's"),
		REFUSED(3, "The computer refused the request"),
		FAILED(4, "The script could not start on the computer"),
		/**
		 * These constants take REFUSED's text as an argument, so REFUSED must stay declared above
		 * them.
		 */
		CHANGED(5,
			ChangedScriptWords.text(true,
				"This script changed. Approve it on the computer first",
				REFUSED.text)),
		NOT_APPROVED(6,
			ChangedScriptWords.text(true,
				"This script isn't approved on the computer yet",
				REFUSED.text)),
		MISSING(7,
			ChangedScriptWords.text(true,
				"A file this script uses is missing or couldn't be read. Check it on the computer",
				REFUSED.text)),
		DIFFERS(8,
			ChangedScriptWords.text(true,
				"A file this script uses differs. Check it on the computer",
				REFUSED.text)),
		UNLIKE(9,
			ChangedScriptWords.text(true,
				"A file this script uses can't be compared as before. Check it on the computer",
				REFUSED.text)),
		AGAIN(10,
			ChangedScriptWords.text(true,
				"Check this script on the computer",
				REFUSED.text));

		public final int code;

		public final String text;

		Result(int code, String text) {
			this.code = code;
			this.text = text;
		}

		/**
		 * An unknown code reads as REFUSED rather than failing.
		 */
		public static Result of(int code) {
			for (var r : values()) {
				if (r.code == code) return r;
			}
			return REFUSED;
		}
	}

	/**
	 * An answer, as the collector writes it:
	 *
	 * <pre>
	 * script number (2 bytes, big-endian, echoed from the request)
	 * result   (1)
	 * </pre>
	 */
	public static byte[] answer(int script, Result result) {
		// Only the low 16 bits of script are written; any valid number up to 9999 fits.
		return new byte[] {
				(byte) (script >>> 8),
				(byte) script,
				(byte) result.code
		};
	}

	private ScriptControl() {}

	/**
	 * The derivation matches ScriptEdit.key but uses its own label, so the same pair of keys gives
	 * a different key for control than for edits. Only the first of the two outputs is used, and
	 * the shared secret is zeroed even if derivation throws.
	 */
	public static byte[] key(byte[] ours, byte[] theirs) throws NoiseException {
		var shared = Primitives.x25519(ours, theirs);
		try {
			return Primitives.hkdf(Primitives.sha256(KEY_LABEL), shared, 2)[0];
		} finally {
			Arrays.fill(shared, (byte) 0);
		}
	}

	public static byte[] encode(byte[] key, int script, boolean on, byte[] nonce, long atMillis) {
		if (script < MIN_ID || script > MAX_ID) {
			throw new IllegalArgumentException("script number must be 1-" + MAX_ID);
		}
		if (nonce == null || nonce.length != NONCE_LEN) {
			throw new IllegalArgumentException("nonce must be " + NONCE_LEN + " bytes");
		}
		var buf = ByteBuffer.allocate(LENGTH);
		buf.put((byte) VERSION).putShort((short) script).put((byte) (on ? 1 : 0));
		buf.put(nonce).putLong(atMillis);
		// Whatever was written so far is what is signed
		byte[] unsigned = Arrays.copyOf(buf.array(), OFFSET_MAC);
		buf.put(Primitives.hmac(key, MAC_LABEL, unsigned));
		return buf.array();
	}

	// What got signed: everything up to the tag, in the order and width at which
	// it sits in the bytes, so encoding and verifying cannot drift apart
	private static final int OFFSET_SCRIPT = 1;

	private static final int OFFSET_ON = OFFSET_SCRIPT + 2;

	private static final int OFFSET_NONCE = OFFSET_ON + 1;

	private static final int OFFSET_TIME = OFFSET_NONCE + NONCE_LEN;

	/**
	 * 1 + 2 + 1 + 16 + 8 = 28, where the tag begins.
	 */
	private static final int OFFSET_MAC = OFFSET_TIME + 8;

	/**
	 * What the phone asked for. The script is named by number.
	 */
	public record Request(int script, boolean on, byte[] nonce, long atMillis, byte[] mac) {

		@Override
		public boolean equals(Object o) {
			return o instanceof Request r
					&& r.script == script && r.on == on
					&& Arrays.equals(r.nonce, nonce)
					&& r.atMillis == atMillis
					&& Arrays.equals(r.mac, mac);
		}

		@Override
		public int hashCode() {
			// This hashes a subset of the fields equals compares, so equal requests hash alike.
			return 31 * Arrays.hashCode(nonce) + script;
		}

		@Override
		public String toString() {
			// The nonce and the tag are left out of the text.
			return "Request[script=" + script + ", on=" + on + ", at=" + atMillis + "]";
		}
	}

	/**
	 * Reads a request and checks its shape, but not who made it: that is
	 * {@link #verify}.
	 */
	public static Request decode(byte[] body) {
		if (body == null || body.length != LENGTH) {
			throw new IllegalArgumentException("wrong length");
		}
		var buf = ByteBuffer.wrap(body);
		if (buf.get() != VERSION) {
			throw new IllegalArgumentException("unknown version");
		}
		// Read unsigned, so values of 0x8000 and above come out too large rather than negative,
		// and fail the range check.
		int script = buf.getShort() & 0xFFFF;
		// This is a signed byte. Only 0 or 1 is let through, so the bytes verify rebuilds match
		// the bytes received.
		int on = buf.get();
		if (on != 0 && on != 1) {
			throw new IllegalArgumentException("on must be 0 or 1");
		}
		if (script < MIN_ID || script > MAX_ID) {
			throw new IllegalArgumentException("script number out of range");
		}
		byte[] nonce = new byte[NONCE_LEN];
		buf.get(nonce);
		long atMillis = buf.getLong();
		byte[] mac = new byte[MAC_LEN];
		buf.get(mac);
		return new Request(script, on == 1, nonce, atMillis, mac);
	}

	/**
	 * Whether whoever wrote this request knows the link key.
	 * 
	 * @return true if the content was signed with the correct key
	 */
	public static boolean verify(byte[] key, Request request) {
		// This rebuilds the signed bytes from the decoded fields. It matches the received body
		// only because the layout mirrors encode and decode admits exactly one form for each
		// field.
		var buf = ByteBuffer.allocate(LENGTH);
		buf.put((byte) VERSION).putShort((short) request.script()).put((byte) (request.on() ? 1 : 0));
		buf.put(request.nonce()).putLong(request.atMillis());
		byte[] unsigned = Arrays.copyOf(buf.array(), OFFSET_MAC);
		return Primitives.equal(Primitives.hmac(key, MAC_LABEL, unsigned), request.mac());
	}
}
