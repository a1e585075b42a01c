/*
 * Admits a refresh and records its time unless one was admitted under ten seconds earlier or four
 * within the last sixty seconds; refusals are not recorded.
 */
package usagemonitor.core.link;

import java.util.ArrayDeque;

/// Limits refreshes to one per ten seconds and at most four per minute.
public final class RefreshGate
{
	public static final long JUST_DONE_MS = 10_000;
	public static final int PER_MINUTE = 4;

	public static final String JUST_DONE_TEXT = "Refreshed just now";

	private final ArrayDeque<Long> sent = new ArrayDeque<>();

	public synchronized Answer ask(long nowMillis)
	{
		Long last = sent.peekLast();
		if (last != null && nowMillis - last < JUST_DONE_MS) {
			return Answer.JUST_DONE;
		}
		
		// Example: admitted at 0, 15, 30 and 45 s, an ask at 58 s is refused, but one at 60 s
		// drops the 0 s entry and is admitted.
		while (!sent.isEmpty() && nowMillis - sent.peekFirst() >= 60_000) {
			sent.pollFirst();
		}
		
		if (sent.size() >= PER_MINUTE) {
			return Answer.JUST_DONE;
		}
		sent.addLast(nowMillis);
		return Answer.GO;
	}

	public enum Answer
	{
		GO, JUST_DONE
	}
}
