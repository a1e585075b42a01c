package usagemonitor.core.link;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.SealedBox;
import usagemonitor.core.noise.StaticKeys;

/// Relay mailbox holding one sealed copy for a paired computer.
///
/// The 32-byte fetch key is derived from the pair's shared secret:
/// - it binds the sealed copy to its mailbox;
/// - hashing it under a separate label gives the mailbox ID the relay sees.
///
/// A copy is compressed, then zero-padded so the sealed frame is a whole number of 512-byte blocks.
public final class RelayBox
{
	/// Starts every hello.
	public static final byte[] MAGIC = {'R', 'B', 'X', '1'};
	public static final byte ROLE_GET = 'G'; /// fetch by mailbox key.
	public static final byte ROLE_HOST = 'H';
	public static final byte PUT = 'U'; /// store a sealed copy.
	public static final byte QUIT = 'Q';

	public static final byte HOST_OK = 0x01;

	/// Fetch answers.
	public static final byte BLOB = 'B';
	public static final byte EMPTY = 'E';
	public static final byte SLOW = 'S';
	public static final byte KEPT = 'k';
	public static final byte FULL = 'F';
	public static final byte TOO_BIG = 'X';
	/// Fetch that proves the answer key.
	public static final byte ROLE_PROVEN = 'C';

	public static final byte PUT_PROVEN = 'V';
	/// The relay asks for a proof.
	public static final byte CHALLENGE = '?';

	public static final int CHALLENGE_LEN = 16;

	/// Address prefix for a relay mailbox.
	public static final String ADDRESS_PREFIX = "m/";

	public static final long REFRESH_MS = 300_000;

	/// Largest sealed copy.
	public static final int MAX_SEALED = 60 * 1024;
	public static final int OLD_MAX_SEALED = 4 * 1024;
	/// Sealed copies are whole blocks.
	public static final int BLOCK = 512;

	public static final int ID_LEN = 32;

	/// Version byte and two length bytes.
	static final int HEADER = 1 + 2;

	static final byte VERSION = 1;
	/// Largest unpacked copy.
	public static final int MAX_NUMBERS = 256 * 1024;

	/// Domain labels for derived keys, hashes and proofs.
	private static final byte[] FETCH_LABEL = label("relay box fetch/1");
	private static final byte[] ID_LABEL = label("relay box id/1");
	private static final byte[] PROLOGUE_LABEL = label("relay box copy/1"); /// binds the ID to the ciphertext.
	private static final byte[] ANSWER_LABEL = label("relay box answer/1");

	private static final byte[] PROVEN_ID_LABEL = label("relay box proven id/1");
	private static final byte[] PROOF_LABEL = label("relay box fetch proof/1");

	/// Payload that marks the pairing as revoked.
	private static final byte[] REVOKED = label("relay box revoked/1");

	private RelayBox() {}

	private static byte[] label(String text)
	{
		return ("stintmon " + text).getBytes(StandardCharsets.US_ASCII);
	}

	/// Key derived from the pair's shared secret.
	public static byte[] fetchKey(StaticKeys mine, byte[] theirPublic) throws NoiseException
	{
		return SealedBox.pairSecret(mine, theirPublic, FETCH_LABEL);
	}

	/// Key pair derived from the fetch key for proven fetches.
	public static StaticKeys answerKeys(byte[] fetchKey) throws NoiseException
	{
		if (fetchKey == null || fetchKey.length != 32) {
			throw new IllegalArgumentException("fetch key must be 32 bytes");
		}
		
		// The HMAC output becomes the private scalar and is wiped here whether or not fromPrivate
		// succeeds.
		byte[] scalar = Primitives.hmac(fetchKey, ANSWER_LABEL);
		try {
			return StaticKeys.fromPrivate(scalar);
		}
		finally {
			Arrays.fill(scalar, (byte) 0);
		}
	}

	/// Mailbox ID for proven fetches, hashed from the answer public key.
	public static byte[] provenId(byte[] answerPublic)
	{
		if (answerPublic == null || answerPublic.length != 32) {
			throw new IllegalArgumentException("answer key must be 32 bytes");
		}
		// A separate label keeps proven IDs apart from those of mailboxId.
		return Primitives.sha256(PROVEN_ID_LABEL, answerPublic);
	}

	/// Proof sent in answer to the relay's challenge.
	public static byte[] fetchProof(byte[] sharedSecret, byte[] challenge, byte[] serverPublic,
			byte[] clientPublic)
	{
		// The proof covers the challenge and both public keys, so it answers only this challenge
		// for this key pair.
		return Primitives.hmac(sharedSecret, PROOF_LABEL, challenge, serverPublic, clientPublic);
	}

	/// The only mailbox name the relay sees.
	public static byte[] mailboxId(byte[] fetchKey)
	{
		if (fetchKey == null || fetchKey.length != 32) {
			throw new IllegalArgumentException("fetch key must be 32 bytes");
		}
		return Primitives.sha256(ID_LABEL, fetchKey);
	}

	/// Compresses, pads and seals a copy; null if it does not fit.
	public static byte[] seal(StaticKeys mine, byte[] recipientX25519, byte[] message, SecureRandom random)
			throws NoiseException
	{
		return seal(mine, recipientX25519, message, random, MAX_SEALED);
	}

	public static byte[] seal(StaticKeys mine, byte[] recipientX25519, byte[] message, SecureRandom random, int capacity)
			throws NoiseException
	{
		// Capacity is 512 to 61440 bytes in 512-byte steps.
		if (capacity < BLOCK || capacity > MAX_SEALED || capacity % BLOCK != 0) {
			throw new IllegalArgumentException("a copy is whole blocks, at most " + MAX_SEALED + " bytes");
		}
		
		byte[] packed = pack(message, capacity);
		if (packed == null) {
			return null; /// does not fit.
		}
		
		// The mailbox ID goes into the prologue; open rebuilds it from its own keys, and the two
		// must match.
		byte[] id = mailboxId(fetchKey(mine, recipientX25519));
		return SealedBox.seal(mine, recipientX25519, prologue(id), packed, random);
	}

	/// Seals the revoked marker in a single block.
	public static byte[] sealRevoked(StaticKeys mine, byte[] recipientX25519, SecureRandom random)
			throws NoiseException
	{
		// A copy of the constant is passed so the shared marker stays unchanged.
		return seal(mine, recipientX25519, REVOKED.clone(), random, BLOCK);
	}

	public static boolean isRevoked(byte[] opened)
	{
		return opened != null && Arrays.equals(opened, REVOKED);
	}

	/// Opens a copy that must have been sealed by the given sender.
	public static byte[] open(StaticKeys mine, byte[] senderPublic, byte[] sealed) throws NoiseException
	{
		// Size checks run before any key work.
		if (sealed == null || sealed.length > MAX_SEALED || sealed.length % BLOCK != 0) {
			throw new NoiseException("not a mailbox copy");
		}
		
		SealedBox.Opened opened = SealedBox.open(mine, prologue(mailboxId(fetchKey(mine, senderPublic))), sealed);
		// A copy that opens but names another sender is still refused.
		if (!Primitives.equal(opened.sender(), senderPublic)) {
			throw new NoiseException("sealed by another computer");
		}
		return unpack(opened.payload());
	}

	/// Label followed by the mailbox ID.
	static byte[] prologue(byte[] mailboxId)
	{
		byte[] p = Arrays.copyOf(PROLOGUE_LABEL, PROLOGUE_LABEL.length + mailboxId.length);
		System.arraycopy(mailboxId, 0, p, PROLOGUE_LABEL.length, mailboxId.length);
		return p;
	}


	static byte[] pack(byte[] message)
	{
		return pack(message, MAX_SEALED);
	}

	/// Header and compressed body, zero-padded so the sealed frame fills whole blocks;
	/// null if it would exceed the capacity.
	static byte[] pack(byte[] message, int capacity)
	{
		byte[] body = deflate(message, capacity);
		if (body == null) {
			return null;
		}
		
		/// Sealed size: 96 bytes of sealing overhead plus the header and body.
		int frame = SealedBox.OVERHEAD + HEADER + body.length;
		// With 96 bytes of overhead, a 512-byte capacity leaves 413 bytes of body.
		if (frame > capacity) {
			return null;
		}
		
		// Rounds the frame up to whole blocks, then takes the overhead back off. For a 1000-byte
		// body, 96 + 3 + 1000 = 1099, which rounds to 1536, giving 1440 bytes of plaintext.
		byte[] plaintext = new byte[(frame + BLOCK - 1) / BLOCK * BLOCK - SealedBox.OVERHEAD];
		plaintext[0] = VERSION;
		// Big-endian length; a body is at most 61440 bytes, which fits in 16 bits.
		plaintext[1] = (byte) (body.length >>> 8);
		plaintext[2] = (byte) body.length;
		System.arraycopy(body, 0, plaintext, HEADER, body.length);
		return plaintext;
	}

	/// Returns null once the output grows past the capacity.
	static byte[] deflate(byte[] message, int capacity)
	{
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		try {
			deflater.setInput(message);
			deflater.finish();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			while (!deflater.finished()) {
				int produced = deflater.deflate(chunk);
				body.write(chunk, 0, produced);
				// Output past the capacity cannot fit, so compression stops early.
				if (body.size() > capacity) {
					return null;
				}
			}
			
			return body.toByteArray();
		}
		finally {
			deflater.end();
		}
	}

	static byte[] unpack(byte[] plaintext) throws NoiseException
	{
		if (plaintext.length < HEADER || plaintext[0] != VERSION) {
			throw new NoiseException("not a mailbox copy");
		}
		
		int length = ((plaintext[1] & 0xff) << 8) | (plaintext[2] & 0xff);
		if (length > plaintext.length - HEADER) {
			throw new NoiseException("not a mailbox copy");
		}
		
		/// Padding must be zero.
		for (int i = HEADER + length; i < plaintext.length; i++) {
			if (plaintext[i] != 0) {
				throw new NoiseException("not a mailbox copy");
			}
		}
		
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(plaintext, HEADER, length);
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			
			while (!inflater.finished()) {
				int produced = inflater.inflate(chunk);
				/// Truncated or dictionary-bound input is rejected.
				if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new NoiseException("not a mailbox copy");
				}
				
				message.write(chunk, 0, produced);
				// Caps inflated output at 262144 bytes, however well the input compressed.
				if (message.size() > MAX_NUMBERS) {
					throw new NoiseException("mailbox copy too large");
				}
			}
			
			// Bytes left after the end of the deflate stream refuse the copy.
			if (inflater.getRemaining() != 0) {
				throw new NoiseException("not a mailbox copy");
			}
			return message.toByteArray();
		}
		catch (DataFormatException ex) {
			throw new NoiseException("not a mailbox copy");
		}
		finally {
			inflater.end();
		}
	}

	public static boolean isBox(String address)
	{
		return address != null && address.startsWith(ADDRESS_PREFIX);
	}

	public static String boxAddress(String mailboxId)
	{
		return ADDRESS_PREFIX + mailboxId;
	}

	public static byte[] getRequest(byte[] fetchKey)
	{
		if (fetchKey == null || fetchKey.length != 32) {
			throw new IllegalArgumentException("fetch key must be 32 bytes");
		}
		return hello(ROLE_GET, fetchKey);
	}

	public static byte[] provenRequest(byte[] provenId)
	{
		if (provenId == null || provenId.length != ID_LEN) {
			throw new IllegalArgumentException("mailbox ID must be 32 bytes");
		}
		return hello(ROLE_PROVEN, provenId);
	}

	public static final boolean PROVEN_FETCH = false;

	public static byte[] fetch(InputStream in, OutputStream out, byte[] fetchKey, boolean proven)
			throws IOException, NoiseException
	{
		if (!proven) {
			// The plain request sends the fetch key itself.
			out.write(getRequest(fetchKey));
			out.flush();
			// At end of stream read returns -1, which answer refuses with an IOException.
			return answer(in.read(), in);
		}
		
		StaticKeys keys = answerKeys(fetchKey);
		byte[] clientKey = keys.publicKey();
		out.write(provenRequest(provenId(clientKey)));
		out.flush();
		
		int reply = in.read();
		// Any other first byte, including -1, is taken as the final answer.
		if (reply != CHALLENGE) {
			/// No challenge: a plain answer.
			return answer(reply, in);
		}
		
		byte[] serverKey = RelayProtocol.readExactly(in, 32);
		byte[] challenge = RelayProtocol.readExactly(in, CHALLENGE_LEN);
		// The private key and shared secret arrays are wiped whether or not the proof is sent.
		byte[] privateKey = keys.privateKey();
		byte[] shared = null;
		try {
			shared = Primitives.x25519(privateKey, serverKey);
			out.write(fetchProof(shared, challenge, serverKey, clientKey));
			out.flush();
		}
		finally {
			Arrays.fill(privateKey, (byte) 0);
			if (shared != null) {
				Arrays.fill(shared, (byte) 0);
			}
		}
		return answer(in.read(), in);
	}

	private static byte[] answer(int status, InputStream in) throws IOException
	{
		// SLOW is treated like EMPTY; KEPT, FULL, TOO_BIG and unknown bytes throw.
		if (status == EMPTY || status == SLOW) /// no copy.
		{
			return null;
		}
		else if (status == BLOB) {
			byte[] lengthBytes = RelayProtocol.readExactly(in, 2);
			int length = ((lengthBytes[0] & 0xff) << 8) | (lengthBytes[1] & 0xff);
			// Two length bytes could reach 65535; zero or anything over 61440 is refused before
			// the body is read.
			if (length == 0 || length > MAX_SEALED) {
				throw new IOException("not a relay mailbox");
			}
			return RelayProtocol.readExactly(in, length);
		}
		else {
			throw new IOException("not a relay mailbox");
		}
	}

	public static byte[] hostHello(byte[] desktopKey)
	{
		if (desktopKey == null || desktopKey.length != 32) {
			throw new IllegalArgumentException("desktop key must be 32 bytes");
		}
		return hello(ROLE_HOST, desktopKey);
	}

	public static byte[] put(byte[] mailboxId, byte[] sealed)
	{
		if (mailboxId == null || mailboxId.length != ID_LEN) {
			throw new IllegalArgumentException("mailbox ID must be 32 bytes");
		}
		return frame(PUT, mailboxId, sealed);
	}

	public static byte[] putProven(byte[] answerKey, byte[] sealed)
	{
		// The answer key takes the place of the mailbox ID in the frame.
		if (answerKey == null || answerKey.length != 32) {
			throw new IllegalArgumentException("answer key must be 32 bytes");
		}
		return frame(PUT_PROVEN, answerKey, sealed);
	}

	private static byte[] frame(byte command, byte[] id, byte[] sealed)
	{
		if (sealed == null || sealed.length == 0 || sealed.length > MAX_SEALED) {
			throw new IllegalArgumentException("a copy is 1 to " + MAX_SEALED + " bytes");
		}
		
		// Layout: command, 32-byte ID, two-byte big-endian length, sealed copy. A 512-byte copy
		// makes a 547-byte frame.
		byte[] frame = new byte[1 + ID_LEN + 2 + sealed.length];
		frame[0] = command;
		System.arraycopy(id, 0, frame, 1, ID_LEN);
		frame[1 + ID_LEN] = (byte) (sealed.length >>> 8);
		frame[2 + ID_LEN] = (byte) sealed.length;
		System.arraycopy(sealed, 0, frame, 3 + ID_LEN, sealed.length);
		return frame;
	}

	private static byte[] hello(byte role, byte[] payload)
	{
		// Four magic bytes, the role byte, then the payload; a 32-byte payload gives 37 bytes.
		byte[] frame = new byte[MAGIC.length + 1 + payload.length];
		System.arraycopy(MAGIC, 0, frame, 0, MAGIC.length);
		frame[MAGIC.length] = role;
		System.arraycopy(payload, 0, frame, MAGIC.length + 1, payload.length);
		return frame;
	}
}
