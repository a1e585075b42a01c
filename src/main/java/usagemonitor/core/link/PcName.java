package usagemonitor.core.link;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/// Display name of a paired computer, cleaned of control and invisible characters;
/// DEFAULT stands in for a missing or empty name.
public final class PcName
{
	public static final String DEFAULT = "My PC";

	/// Longest name in code points.
	public static final int MAX = 32;

	private PcName() {}

	public static String clean(String name)
	{
		if (name == null) {
			return DEFAULT;
		}
		
		StringBuilder kept = new StringBuilder();
		boolean pendingSpace = false;
		
		for (int at = 0; at < name.length(); ) {
			int character = name.codePointAt(at);
			at += Character.charCount(character);
			
			int type = Character.getType(character);
			// Whitespace is tested before the type check, so tabs and newlines, which are control
			// characters, become a space instead of vanishing.
			if (Character.isWhitespace(character) || Character.isSpaceChar(character)) {
				/// Runs of spaces become one; none at the start.
				pendingSpace = kept.length() > 0;
				continue;
			}
			
			if (type == Character.CONTROL || type == Character.FORMAT || type == Character.SURROGATE
					|| type == Character.PRIVATE_USE || type == Character.UNASSIGNED) {
				continue;
			}
			
			if (pendingSpace) {
				kept.append(' ');
				pendingSpace = false;
			}
			kept.appendCodePoint(character);
		}
		
		String result = kept.toString();
		if (result.codePointCount(0, result.length()) > MAX) {
			// Cutting at 32 code points can end on a space, which strip removes.
			result = result.substring(0, result.offsetByCodePoints(0, MAX)).strip();
		}
		
		return result.isEmpty() ? DEFAULT : result;
	}

	public static byte[] encode(String name)
	{
		return clean(name).getBytes(StandardCharsets.UTF_8);
	}

	/// A blob that is too long or will not decode gives the default name instead of an error.
	public static String decode(byte[] data)
	{
		// 128 bytes is 32 code points at four UTF-8 bytes each; longer input gives DEFAULT.
		if (data == null || data.length > 4 * MAX) {
			return DEFAULT;
		}
		
		try {
			return clean(StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString());
		}
		catch (CharacterCodingException ex) {
			return DEFAULT;
		}
	}

	/// Prefixes a non-blank detail with the computer name.
	public static String title(String name, String detail)
	{
		String pc = clean(name);
		return detail == null || detail.isBlank() ? pc : pc + ": " + detail;
	}
}
