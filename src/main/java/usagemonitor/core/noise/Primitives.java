package usagemonitor.core.noise;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** X25519, SHA-256, HMAC-SHA256 and the Noise HKDF, all from the JDK. */
public final class Primitives {

	private static final byte[] BASEPOINT = new byte[32];

	static {
		BASEPOINT[0] = 9;
	}

	private Primitives() {}

	/** SHA-256 of the parts, one after another. */
	public static byte[] sha256(byte[]... parts) {
		try {
			var digest = MessageDigest.getInstance("SHA-256");
			for (byte[] part : parts) digest.update(part);
			return digest.digest();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("no SHA-256", e);
		}
	}

	/** HMAC-SHA256 of the parts, one after another. */
	public static byte[] hmac(byte[] key, byte[]... parts) {
		try {
			var mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			for (byte[] part : parts) mac.update(part);
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("no HMAC-SHA256", e);
		}
	}

	/** The Noise HKDF: {@code outputs} (1 to 3) keys of 32 bytes from the chaining key and the input. */
	public static byte[][] hkdf(byte[] chainingKey, byte[] ikm, int outputs) {
		byte[] temp = hmac(chainingKey, ikm);
		var out = new byte[outputs][];
		byte[] last = new byte[0];
		for (int i = 0; i < outputs; i++) {
			last = out[i] = hmac(temp, last, new byte[] {(byte) (i + 1)});
		}
		Arrays.fill(temp, (byte) 0);
		return out;
	}

	/**
	 * X25519 (RFC 7748) of a 32-byte private scalar and a 32-byte little-endian public key.
	 *
	 * @throws NoiseException for a key of the wrong size or of small order
	 */
	public static byte[] x25519(byte[] priv, byte[] pub) throws NoiseException {
		if (priv == null || priv.length != 32 || pub == null || pub.length != 32) {
			throw new NoiseException("an X25519 key is 32 bytes");
		}
		byte[] u = reverse(pub);
		u[0] &= 0x7f;
		try {
			var factory = KeyFactory.getInstance("XDH");
			var agreement = KeyAgreement.getInstance("XDH");
			agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, priv)));
			agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519,
					new BigInteger(1, u))), true);
			return agreement.generateSecret();
		} catch (GeneralSecurityException e) {
			throw new NoiseException("unusable X25519 key");
		}
	}

	/** The public key of a private scalar. */
	static byte[] publicKey(byte[] priv) throws NoiseException {
		return x25519(priv, BASEPOINT);
	}

	/** Compares in constant time. */
	public static boolean equal(byte[] a, byte[] b) {
		return MessageDigest.isEqual(a, b);
	}

	/** Lowercase hex. */
	public static String toHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/** @throws IllegalArgumentException when the text is not hex */
	public static byte[] hex(String text) {
		return HexFormat.of().parseHex(text);
	}

	private static byte[] reverse(byte[] bytes) {
		byte[] out = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) out[i] = bytes[bytes.length - 1 - i];
		return out;
	}
}
