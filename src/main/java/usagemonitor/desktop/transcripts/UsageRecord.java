package usagemonitor.desktop.transcripts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.WorkKinds;

/**
 * One priced reply, keyed by its usage key so the same reply read from several rows counts once.
 * Later rows of the same reply are merged in with the component-wise maximum of their usage.
 */
public final class UsageRecord {

	public final String key;

	public final String sessionId;

	public final long timeMillis;

	public final String model;

	public final Usage usage;

	/** Tools the reply called, without duplicates. */
	public final List<String> tools;

	/** The reply's calls, one per id. */
	public final List<TopUses.Use> uses;

	/** Whether the previous reply ran tests. */
	public final boolean afterTest;

	/** Whether the row came from a subagent file or a sidechain. */
	public final boolean subagent;

	/** Work kind bits of the reply. */
	public final int work;

	/**
	 * The shorter forms default to no work bits, not after a test, not a subagent, and no tools or
	 * uses.
	 */
	public UsageRecord(String key, String sessionId, long timeMillis, String model, Usage usage) {
		this(key, sessionId, timeMillis, model, usage, 0, false, false);
	}

	public UsageRecord(String key, String sessionId, long timeMillis, String model, Usage usage,
			int work, boolean afterTest, boolean subagent) {
		this(key, sessionId, timeMillis, model, usage, work, afterTest, subagent, List.of());
	}

	public UsageRecord(String key, String sessionId, long timeMillis, String model, Usage usage,
			int work, boolean afterTest, boolean subagent, List<String> tools) {
		this(key, sessionId, timeMillis, model, usage, work, afterTest, subagent, tools, List.of());
	}

	public UsageRecord(String key, String sessionId, long timeMillis, String model, Usage usage,
			int work, boolean afterTest, boolean subagent, List<String> tools, List<TopUses.Use> uses) {
		// Uses with the same id keep the first one seen, in their original order.
		Map<String, TopUses.Use> byId = new LinkedHashMap<>();
		for (TopUses.Use use : uses) {
			byId.putIfAbsent(use.id(), use);
		}
		this.uses = List.copyOf(byId.values());
		// Duplicate tool names drop out, keeping first-occurrence order.
		this.tools = List.copyOf(new LinkedHashSet<>(tools));
		this.work = work;
		this.afterTest = afterTest;
		this.subagent = subagent;
		this.key = key;
		this.sessionId = sessionId;
		this.timeMillis = timeMillis;
		this.model = model;
		this.usage = usage;
	}

	/** Folds in a later row of the same reply. Tools and uses are unions; work is a bitmask. */
	UsageRecord merge(Usage more, String otherModel, int moreWork, List<String> moreTools) {
		return merge(more, otherModel, moreWork, moreTools, List.of());
	}

	/**
	 * Key, session, time, afterTest and subagent always come from the first row. The model is the
	 * first non-null one seen.
	 */
	UsageRecord merge(Usage more, String otherModel, int moreWork, List<String> moreTools,
			List<TopUses.Use> moreUses) {
		List<String> all = new ArrayList<>(tools);
		all.addAll(moreTools); // the set is made on construction
		List<TopUses.Use> calls = new ArrayList<>(uses);
		calls.addAll(moreUses);
		return new UsageRecord(key, sessionId, timeMillis, model != null ? model : otherModel,
				usage.max(more), work | moreWork, afterTest, subagent, all, calls);
	}

	public void addTo(TokenBreakdown.Builder builder) {
		builder.add(timeMillis, tools, subagent, usage.input, usage.cacheWrite, usage.cacheRead, usage.output);
	}

	public void addTo(TopUses.Builder builder) {
		// The weight is the sum of all four token counts.
		builder.add(tools, uses, subagent, usage.input + usage.cacheWrite + usage.cacheRead + usage.output);
	}

	/**
	 * The work kinds of this record: OTHER for subagent rows, otherwise its own work bits, or TEST
	 * after a test run and TALK when it has none.
	 */
	public int kinds() {
		// Subagent and sidechain rows count as OTHER whatever their own bits are.
		if (subagent) {
			return WorkKinds.Kind.OTHER.bit();
		}
		return work != 0 ? work : (afterTest ? WorkKinds.Kind.TEST : WorkKinds.Kind.TALK).bit();
	}
}
