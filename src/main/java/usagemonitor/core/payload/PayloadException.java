package usagemonitor.core.payload;

/** A payload that broke a rule. */
public final class PayloadException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message starts with where the rule was broken, such as "slot.a".
	 */
	public PayloadException(String message) {
		super(message);
	}
}
