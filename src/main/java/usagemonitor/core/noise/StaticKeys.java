package usagemonitor.core.noise;

import java.security.SecureRandom;
import java.util.Arrays;

/** A 32-byte X25519 key pair. */
public final class StaticKeys {

	private final byte[] privateKey;
	private final byte[] publicKey;

	private StaticKeys(byte[] privateKey, byte[] publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public static StaticKeys generate(SecureRandom random) {
		byte[] scalar = new byte[32];
		random.nextBytes(scalar);
		try {
			return fromPrivate(scalar);
		} catch (NoiseException e) {
			throw new IllegalStateException("X25519 failed on the base point", e);
		} finally {
			Arrays.fill(scalar, (byte) 0);
		}
	}

	/** Any 32 bytes make a private key; the public key is derived from it. */
	public static StaticKeys fromPrivate(byte[] scalar) throws NoiseException {
		if (scalar == null || scalar.length != 32) throw new NoiseException("a private key is 32 bytes");
		return new StaticKeys(scalar.clone(), Primitives.publicKey(scalar));
	}

	public byte[] publicKey() {
		return publicKey.clone();
	}

	/** A copy, for the caller to wipe when done. */
	public byte[] privateKey() {
		return privateKey.clone();
	}
}
