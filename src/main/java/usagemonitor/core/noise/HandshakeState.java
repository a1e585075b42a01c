package usagemonitor.core.noise;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A Noise handshake (revision 34) with 25519, ChaChaPoly and SHA256, for the patterns in {@link Pattern}.
 * In both the initiator knows the responder's static key beforehand ({@code <- s}).
 *
 * <p>The phone link uses {@code Noise_IK_25519_ChaChaPoly_SHA256}, the phone being the initiator:
 * <pre>
 * phone:    var hs = HandshakeState.initiator(Pattern.IK, prologue, phoneKeys, desktopKey, random);
 *           send(hs.writeMessage(hello));              // -> e, es, s, ss
 * computer: var hs = HandshakeState.responder(Pattern.IK, prologue, desktopKeys, random);
 *           byte[] hello = hs.readMessage(received);    // hs.remoteStatic() is the phone's key: check it now
 *           send(hs.writeMessage(reply));               // <- e, ee, se
 * phone:    byte[] reply = hs.readMessage(received);
 * both:     HandshakeState.Transport t = hs.split();   // t.send().encrypt(ad, data), t.receive().decrypt(ad, data)
 * </pre>
 * Both payloads travel encrypted; the first one is not forward secret and may be replayed, so it should
 * carry nothing that acts. Each message must be read whole: the caller frames them.
 */
public final class HandshakeState {

	public enum Pattern {
		/** One-way: a single message from a sender the recipient learns. */
		X("e es s ss"),
		/** Interactive: the initiator is known after the first message, both after the second. */
		IK("e es s ss", "e ee se");

		final String[][] messages;

		Pattern(String... messages) {
			this.messages = Arrays.stream(messages).map(m -> m.split(" ")).toArray(String[][]::new);
		}

		public String protocolName() {
			return "Noise_" + name() + "_25519_ChaChaPoly_SHA256";
		}
	}

	/** The two cipher states after the handshake, seen from this side. */
	public record Transport(CipherState send, CipherState receive) {}

	private final Pattern pattern;
	private final boolean initiator;
	private final SymmetricState symmetric;
	private final StaticKeys s;
	private final SecureRandom random;
	private StaticKeys e;
	private byte[] rs;
	private byte[] re;
	private int next;

	private HandshakeState(Pattern pattern, boolean initiator, byte[] prologue, StaticKeys s, byte[] rs,
			SecureRandom random) {
		this.pattern = pattern;
		this.initiator = initiator;
		this.s = s;
		this.rs = rs == null ? null : rs.clone();
		this.random = random;
		symmetric = new SymmetricState(pattern.protocolName());
		symmetric.mixHash(prologue);
		symmetric.mixHash(initiator ? this.rs : s.publicKey());
	}

	/** The side that knows the responder's static key and writes first. */
	public static HandshakeState initiator(Pattern pattern, byte[] prologue, StaticKeys local, byte[] remoteStatic,
			SecureRandom random) throws NoiseException {
		if (remoteStatic == null || remoteStatic.length != 32) throw new NoiseException("a public key is 32 bytes");
		return new HandshakeState(pattern, true, prologue, local, remoteStatic, random);
	}

	/** The side whose static key the initiator knows; {@code random} may be null when it never writes (X). */
	public static HandshakeState responder(Pattern pattern, byte[] prologue, StaticKeys local, SecureRandom random) {
		return new HandshakeState(pattern, false, prologue, local, null, random);
	}

	public byte[] writeMessage(byte[] payload) throws NoiseException {
		String[] tokens = turn(true);
		var out = new ByteArrayOutputStream();
		for (String token : tokens) {
			switch (token) {
				case "e" -> {
					e = StaticKeys.generate(random);
					out.writeBytes(e.publicKey());
					symmetric.mixHash(e.publicKey());
				}
				case "s" -> out.writeBytes(symmetric.encryptAndHash(s.publicKey()));
				default -> dh(token);
			}
		}
		out.writeBytes(symmetric.encryptAndHash(payload));
		return out.toByteArray();
	}

	/** @return the payload, or a {@link NoiseException} when the message is forged, damaged or too short */
	public byte[] readMessage(byte[] message) throws NoiseException {
		String[] tokens = turn(false);
		int at = 0;
		for (String token : tokens) {
			switch (token) {
				case "e" -> {
					re = take(message, at, 32);
					at += 32;
					symmetric.mixHash(re);
				}
				case "s" -> {
					int length = symmetric.hasKey() ? 32 + CipherState.TAG : 32;
					rs = symmetric.decryptAndHash(take(message, at, length));
					at += length;
				}
				default -> dh(token);
			}
		}
		return symmetric.decryptAndHash(take(message, at, message.length - at));
	}

	public boolean finished() {
		return next == pattern.messages.length;
	}

	/** Once finished: this side's sending and receiving cipher states. */
	public Transport split() {
		if (!finished()) throw new IllegalStateException("handshake not finished");
		CipherState[] both = symmetric.split();
		return initiator ? new Transport(both[0], both[1]) : new Transport(both[1], both[0]);
	}

	/** The other side's static key, or null before it is known. */
	public byte[] remoteStatic() {
		return rs == null ? null : rs.clone();
	}

	/** The handshake hash, which both sides share: binds a session to what was said in the handshake. */
	public byte[] handshakeHash() {
		return symmetric.handshakeHash();
	}

	private String[] turn(boolean writing) {
		if (finished()) throw new IllegalStateException("handshake finished");
		if (((next % 2 == 0) == initiator) != writing) {
			throw new IllegalStateException(writing ? "not ours to write" : "not theirs to write");
		}
		return pattern.messages[next++];
	}

	/* A DH token names the initiator's key, then the responder's. */
	private void dh(String token) throws NoiseException {
		char mine = token.charAt(initiator ? 0 : 1);
		char theirs = token.charAt(initiator ? 1 : 0);
		byte[] priv = (mine == 'e' ? e : s).privateKey();
		byte[] shared = Primitives.x25519(priv, theirs == 'e' ? re : rs);
		symmetric.mixKey(shared);
		Arrays.fill(priv, (byte) 0);
		Arrays.fill(shared, (byte) 0);
	}

	private static byte[] take(byte[] message, int at, int length) throws NoiseException {
		if (length < 0 || at + length > message.length) throw new NoiseException("handshake message too short");
		return Arrays.copyOfRange(message, at, at + length);
	}
}
