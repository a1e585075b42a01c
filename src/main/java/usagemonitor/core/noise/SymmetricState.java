/*
 * Holds the chaining key and running hash for HandshakeState: public keys go through mixHash, each
 * DH result through mixKey, static keys and payloads through encryptAndHash or decryptAndHash, and
 * split derives the two transport ciphers.
 */
package usagemonitor.core.noise;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The Noise symmetric state: chaining key, handshake hash and the current cipher state. */
final class SymmetricState {

	private byte[] ck;
	private byte[] h;
	private CipherState cipher = new CipherState(null);

	SymmetricState(String protocolName) {
		byte[] name = protocolName.getBytes(StandardCharsets.US_ASCII);
		// The IK name, Noise_IK_25519_ChaChaPoly_SHA256, is exactly 32 bytes and is used as is; a
		// shorter name is zero-padded.
		h = name.length <= 32 ? Arrays.copyOf(name, 32) : Primitives.sha256(name);
		ck = h.clone();
	}

	void mixKey(byte[] ikm) {
		byte[][] out = Primitives.hkdf(ck, ikm, 2);
		ck = out[0];
		// Each new key starts its nonce again at zero.
		cipher = new CipherState(out[1]);
	}

	void mixHash(byte[] data) {
		h = Primitives.sha256(h, data);
	}

	boolean hasKey() {
		return cipher.hasKey();
	}

	byte[] encryptAndHash(byte[] plaintext) throws NoiseException {
		byte[] ciphertext = cipher.encrypt(h, plaintext);
		mixHash(ciphertext);
		return ciphertext;
	}

	byte[] decryptAndHash(byte[] ciphertext) throws NoiseException {
		byte[] plaintext = cipher.decrypt(h, ciphertext);
		// Both sides hash the ciphertext, so their hashes stay equal.
		mixHash(ciphertext);
		return plaintext;
	}

	/** The initiator's sending and the responder's sending cipher states. */
	CipherState[] split() {
		byte[][] out = Primitives.hkdf(ck, new byte[0], 2);
		return new CipherState[] {new CipherState(out[0]), new CipherState(out[1])};
	}

	byte[] handshakeHash() {
		return h.clone();
	}
}
