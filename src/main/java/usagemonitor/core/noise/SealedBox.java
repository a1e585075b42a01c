package usagemonitor.core.noise;

import java.security.SecureRandom;
import java.util.Arrays;

import usagemonitor.core.noise.HandshakeState.Pattern;

/**
 * A box only its recipient can open, which proves who sealed it: the one message of
 * {@code Noise_X_25519_ChaChaPoly_SHA256}, with the prologue bound in. It is {@link #OVERHEAD} bytes
 * longer than what it holds.
 */
public final class SealedBox {

	/** Ephemeral key, the sender's sealed static key and the payload's tag. */
	public static final int OVERHEAD = 32 + 32 + CipherState.TAG + CipherState.TAG;

	/** What a box held, and the static key of the one who sealed it. */
	public record Opened(byte[] sender, byte[] payload) {}

	private SealedBox() {}

	public static byte[] seal(StaticKeys sender, byte[] recipientPub, byte[] prologue, byte[] plaintext,
			SecureRandom random) throws NoiseException {
		return HandshakeState.initiator(Pattern.X, prologue, sender, recipientPub, random).writeMessage(plaintext);
	}

	/** @throws NoiseException when the box was not sealed to us under this prologue, or was changed */
	public static Opened open(StaticKeys recipient, byte[] prologue, byte[] sealed) throws NoiseException {
		if (sealed == null || sealed.length < OVERHEAD) throw new NoiseException("not a sealed box");
		var handshake = HandshakeState.responder(Pattern.X, prologue, recipient, null);
		byte[] payload = handshake.readMessage(sealed);
		return new Opened(handshake.remoteStatic(), payload);
	}

	/** A 32-byte secret both ends of a pair derive from their static keys, kept apart by the label. */
	public static byte[] pairSecret(StaticKeys self, byte[] peerPub, byte[] label) throws NoiseException {
		byte[] priv = self.privateKey();
		byte[] shared = null;
		try {
			shared = Primitives.x25519(priv, peerPub);
			return Primitives.hkdf(Primitives.sha256(label), shared, 2)[0];
		} finally {
			Arrays.fill(priv, (byte) 0);
			if (shared != null) Arrays.fill(shared, (byte) 0);
		}
	}
}
