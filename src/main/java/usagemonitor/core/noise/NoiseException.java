package usagemonitor.core.noise;

/** A key, box or handshake message that could not be used: forged, damaged or not ours. */
public class NoiseException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoiseException(String message) {
		super(message);
	}
}
