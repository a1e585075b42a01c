package usagemonitor.core.scripts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.payload.PayloadException;

/**
 * Changing one of the collector's scripts from the phone, the same way
 * {@link ScriptControl starting one} is.
 *
 * <p>
 * Every edit carries the whole script as written and the moment it was made,
 * and is checked on both before anything is written down: the whole script,
 * because what gets changed is the decision of what to do, the moment,
 * because a recording of an edit is indistinguishable from the genuine thing
 * except by when it arrives.
 *
 * <p>
 * The answer says what happened, not why.
 */
public final class ScriptEdit {

	/**
	 * The nonce and tag sizes are shared with ScriptControl, but the version, labels and result
	 * codes are its own.
	 */
	public static final int VERSION = 2;

	private static final int NONCE_LEN = ScriptControl.NONCE_LEN;

	private static final int MAC_LEN = ScriptControl.MAC_LEN;

	/** The longest edit: a script of at most 1024 bytes, wrapped. */
	public static final int MAX_LENGTH = 3 + ScriptSpec.MAX_BYTES + NONCE_LEN + Long.BYTES + MAC_LEN;

	private static final byte[] KEY_LABEL = "stintmon script edit key/1".getBytes(StandardCharsets.US_ASCII);

	private static final byte[] MAC_LABEL = "stintmon script edit/1".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The codes go on the wire and must stay fixed; CLOCK is 4 here but 2 in ScriptControl.
	 */
	public enum Result {
		SAVED(0, "Saved on the computer"),
		EDITS_OFF(1, "Editing scripts from the phone is off on the computer"),
		NOT_ALLOWED(2, "This script isn't shown on the phone, so it can't be changed from here"),
		INVALID(3, "The computer refused this change: check the name and the minutes"),
		CLOCK(4, "This phone's clock is too far from the computer's"),
		TOO_MANY(5, "Too many changes from this phone: try again in a minute"),
		REFUSED(6, "The computer refused the change");

		public final int code;

		public final String text;

		Result(int code, String text) {
			this.code = code;
			this.text = text;
		}

		/**
		 * Unknown codes read as REFUSED.
		 */
		public static Result of(int code) {
			for (var r : values()) {
				if (r.code == code) return r;
			}
			return REFUSED;
		}
	}

	private ScriptEdit() {}

	/**
	 * This has its own label, so the edit key differs from the control key derived from the same
	 * pair of keys.
	 */
	public static byte[] key(byte[] ours, byte[] theirs) throws NoiseException {
		var shared = Primitives.x25519(ours, theirs);
		try {
			return Primitives.hkdf(Primitives.sha256(KEY_LABEL), shared, 2)[0];
		} finally {
			Arrays.fill(shared, (byte) 0);
		}
	}

	public static byte[] encode(byte[] key, ScriptSpec spec, byte[] nonce, long atMillis) throws PayloadException {
		if (nonce == null || nonce.length != NONCE_LEN) {
			throw new IllegalArgumentException("nonce must be " + NONCE_LEN + " bytes");
		}
		// The tag covers version, spec length, spec, nonce and time, which is everything before
		// the tag itself.
		byte[] unsigned = body(spec.encode(), nonce, atMillis);
		var buf = ByteBuffer.allocate(unsigned.length + MAC_LEN);
		buf.put(unsigned).put(Primitives.hmac(key, MAC_LABEL, unsigned));
		return buf.array();
	}

	/**
	 * What the phone asked for, in the order it is written: the whole script as
	 * it is held, then the nonce, then the time, then the tag over all of it.
	 * {@link #specBytes()} is the encoding that was signed, kept rather than
	 * re-encoded.
	 */
	public record Request(ScriptSpec spec, byte[] specBytes, byte[] nonce, long atMillis, byte[] mac) {

		/**
		 * specBytes is not compared, because decode lets only one encoding of a given script
		 * through.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Request r && r.spec.equals(spec) && Arrays.equals(r.nonce, nonce) && r.atMillis == atMillis && Arrays.equals(r.mac, mac);
		}

		@Override
		public int hashCode() {
			return 31 * Arrays.hashCode(nonce) + spec.hashCode();
		}

		@Override
		public String toString() {
			return "Edit[" + spec.op().word + " script " + spec.number() + ", at=" + atMillis + "]";
		}
	}

	/** Reads an edit and checks its shape, but not who made it: that is {@link #verify}. */
	public static Request decode(byte[] body) {
		// The smallest body holds an empty script: 3 + 16 + 8 + 32 = 59 bytes.
		if (body == null || body.length > MAX_LENGTH || body.length < 3 + NONCE_LEN + Long.BYTES + MAC_LEN) {
			throw new IllegalArgumentException("wrong length");
		}
		var buf = ByteBuffer.wrap(body);
		if (buf.get() != VERSION) {
			throw new IllegalArgumentException("unknown version");
		}
		int specLen = buf.getShort() & 0xFFFF;
		// The declared spec length must account for every byte, so nothing may follow the tag.
		if (specLen > ScriptSpec.MAX_BYTES || body.length != 3 + specLen + NONCE_LEN + Long.BYTES + MAC_LEN) {
			throw new IllegalArgumentException("wrong length");
		}
		var specBytes = new byte[specLen];
		buf.get(specBytes);
		ScriptSpec spec;
		try {
			// Re-encoding must give back the same bytes, so one script has exactly one form that
			// can be signed.
			spec = ScriptSpec.decode(specBytes);
			// Only the one canonical encoding of a script is accepted
			if (!Arrays.equals(spec.encode(), specBytes)) {
				throw new IllegalArgumentException("not written the one way");
			}
		} catch (PayloadException e) {
			throw new IllegalArgumentException("not a valid edit");
		}
		byte[] nonce = new byte[NONCE_LEN];
		buf.get(nonce);
		long atMillis = buf.getLong();
		byte[] mac = new byte[MAC_LEN];
		buf.get(mac);
		return new Request(spec, specBytes, nonce, atMillis, mac);
	}

	/**
	 * Whether whoever wrote this edit knows the link key.
	 * 
	 * @return true if the content was signed with the correct key
	 */
	public static boolean verify(byte[] key, Request request) {
		// The bytes are signed as received, not as a re-encoding of spec.
		return Primitives.equal(Primitives.hmac(key, MAC_LABEL, body(request.specBytes(), request.nonce(), request.atMillis())), request.mac());
	}

	// What was signed, in the order it was written
	private static byte[] body(byte[] specBytes, byte[] nonce, long atMillis) {
		// This is the same layout encode writes, minus the tag; the length is cast to 2 bytes.
		var buf = ByteBuffer.allocate(3 + specBytes.length + nonce.length + Long.BYTES);
		buf.put((byte) VERSION).putShort((short) specBytes.length).put(specBytes).put(nonce).putLong(atMillis);
		return buf.array();
	}

	/**
	 * An answer, as the collector writes it:
	 *
	 * <pre>
	 * script number (2 bytes, big-endian, echoed from the edit)
	 * result   (1)
	 * </pre>
	 */
	public record Answer(Result result, int number) {

		public byte[] encode() {
			// The number is cut to 16 bits; decode reads it back as 0-65535.
			return new byte[] { (byte) (number >>> 8), (byte) number, (byte) result.code };
		}

		public static Answer decode(byte[] body) {
			if (body == null || body.length != 3) {
				throw new IllegalArgumentException("wrong length");
			}
			// Unknown result codes become REFUSED.
			return new Answer(Result.of(body[2] & 0xFF), ((body[0] & 0xFF) << 8) | (body[1] & 0xFF));
		}
	}
}
