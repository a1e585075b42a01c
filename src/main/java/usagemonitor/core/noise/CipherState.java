package usagemonitor.core.noise;

import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Noise cipher state: ChaCha20-Poly1305 under one key with a counting nonce. Without a key it passes
 * text through unchanged, as during the start of a handshake. After {@link HandshakeState#split()} each
 * side sends with one and receives with the other.
 */
public final class CipherState {

	/** Bytes a sealed message is longer than its plaintext. */
	public static final int TAG = 16;

	private final byte[] key;
	private long nonce;

	CipherState(byte[] key) {
		this.key = key;
	}

	boolean hasKey() {
		return key != null;
	}

	/** Seals the next message; {@code ad} (null for none) is bound in but not sent. */
	public byte[] encrypt(byte[] ad, byte[] plaintext) throws NoiseException {
		if (key == null) return plaintext.clone();
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, ad).doFinal(plaintext);
			nonce++;
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("ChaCha20-Poly1305 failed", e);
		}
	}

	/** Opens the next message; a forged, damaged or out-of-order one is refused and the nonce stays. */
	public byte[] decrypt(byte[] ad, byte[] ciphertext) throws NoiseException {
		if (key == null) return ciphertext.clone();
		if (ciphertext.length < TAG) throw new NoiseException("message too short");
		try {
			byte[] out = cipher(Cipher.DECRYPT_MODE, ad).doFinal(ciphertext);
			nonce++;
			return out;
		} catch (AEADBadTagException e) {
			throw new NoiseException("message forged or damaged");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("ChaCha20-Poly1305 failed", e);
		}
	}

	/* A fresh Cipher each time: the JDK refuses to reuse one with the same key and nonce. */
	private Cipher cipher(int mode, byte[] ad) throws GeneralSecurityException, NoiseException {
		if (nonce == -1L) throw new NoiseException("nonces used up");
		byte[] iv = new byte[12];
		for (int i = 0; i < 8; i++) iv[4 + i] = (byte) (nonce >>> (8 * i));
		var cipher = Cipher.getInstance("ChaCha20-Poly1305");
		cipher.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(iv));
		if (ad != null) cipher.updateAAD(ad);
		return cipher;
	}
}
