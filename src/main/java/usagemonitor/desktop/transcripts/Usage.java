/*
 * Holds one reply's four token counts and clamps any negative count to zero when built. Rows of
 * the same reply are combined by taking each count's maximum rather than adding them. Equality and
 * hashing compare all four counts.
 */
package usagemonitor.desktop.transcripts;

/**
 * The four token quantities read from a transcript, each clamped to be non-negative.
 */
public final class Usage {

	public final long input;

	public final long cacheWrite;

	public final long cacheRead;

	public final long output;

	public static final Usage ZERO = new Usage(0, 0, 0, 0);

	public Usage(long input, long cacheWrite, long cacheRead, long output) {
		// For example, new Usage(-5, 3, 0, 2) stores input as 0, so total() is 5.
		this.input = Math.max(0, input);
		this.cacheWrite = Math.max(0, cacheWrite);
		this.cacheRead = Math.max(0, cacheRead);
		this.output = Math.max(0, output);
	}

	/** Component-wise maximum, for a reply split across several transcript rows. */
	public Usage max(Usage other) {
		// Taking the maximum means that rows (10,0,0,4) and (10,0,0,9) merge to (10,0,0,9) instead
		// of counting the reply's input twice.
		return new Usage(Math.max(input, other.input), Math.max(cacheWrite, other.cacheWrite),
				Math.max(cacheRead, other.cacheRead), Math.max(output, other.output));
	}

	public long total() {
		return input + cacheWrite + cacheRead + output;
	}

	public boolean isZero() {
		return total() == 0;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Usage u && u.input == input && u.cacheWrite == cacheWrite && u.cacheRead == cacheRead
				&& u.output == output;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(input) * 31 * 31 * 31 + Long.hashCode(cacheWrite) * 31 * 31
				+ Long.hashCode(cacheRead) * 31 + Long.hashCode(output);
	}

	@Override
	public String toString() {
		return "Usage[in=" + input + ", cw=" + cacheWrite + ", cr=" + cacheRead + ", out=" + output + "]";
	}
}
