package usagemonitor.core.json;

/** A text that is not JSON, or a value that JSON cannot write. */
public class JsonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JsonException(String message) {
		super(message);
	}
}
