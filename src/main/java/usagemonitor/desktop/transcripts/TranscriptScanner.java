package usagemonitor.desktop.transcripts;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.TimeAhead;
import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.WorkKinds;
import usagemonitor.desktop.safety.PathGuard;

/**
 * Reads the account's Claude Code transcripts and exposes what they record.
 *
 * <p>The whole {@code projects} tree is walked to a fixed depth, because both
 * transcript shapes live inside it: a main conversation is
 * {@code <project>/<session-uuid>.jsonl}, and a subagent's is
 * {@code <project>/<session-uuid>/subagents/<agent>.jsonl}. Every
 * {@code .jsonl} is tailed from its last position, so only new lines are
 * replayed.</p>
 *
 * <p>A subagent file is attributed to its <em>parent</em> session by directory
 * name.</p>
 *
 * <p>Records older than the retention period are pruned. Files already tracked
 * are kept even after their modification time passes the cutoff.</p>
 */
public final class TranscriptScanner {

	/** Eight days of history. */
	public static final long DEFAULT_RETENTION_MS = 8L * 24 * 60 * 60_000;

	/**
	 * Name of the directory that marks a subagent transcript; it is the second-to-last part of
	 * that file's path.
	 */
	static final String SUBAGENTS = "subagents";

	private final Path configDir;
	private final long retentionMs;

	/**
	 * Keyed by file path. Dropping an entry makes that file replay from its first line on its next
	 * read.
	 */
	private final Map<Path, Tracked> files = new HashMap<>();
	/**
	 * Insertion-ordered, so records() and recordsBetween return replies in the order they were
	 * first seen.
	 */
	private final Map<String, UsageRecord> records = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private long changes;

	private int badLines;
	private boolean projectsMissing;

	/**
	 * If the cutoff moves back by more than this, records that were already pruned may be in range
	 * again, so everything is re-read.
	 */
	static final long REREAD_MS = 24L * 60 * 60_000;

	/** Minimum time between full re-reads caused by a future-dated record. */
	static final long REREAD_AHEAD_MS = 60L * 60_000;

	/** The oldest time a future-dated record was seen; MAX if none. */
	private long aheadFrom = Long.MAX_VALUE;

	/**
	 * Time of the last whole read. It is MIN_VALUE until the first scan, which only sets it and
	 * clears nothing.
	 */
	private long readAt = Long.MIN_VALUE;
	private long now;
	/**
	 * Cutoff used by the last prune; records older than it have been removed.
	 */
	private long droppedTo = Long.MIN_VALUE;

	private static final class Tracked {
		final FileTail tail;
		final String sessionId;
		final boolean subagent;
		long size = -1;
		long mtime = -1;

		/** The usage key of the reply currently being written to the file. */
		String replyKey;

		int replyWork;
		int previousWork;

		Tracked(FileTail tail, String sessionId, boolean subagent) {
			this.tail = tail;
			this.sessionId = sessionId;
			this.subagent = subagent;
		}
	}

	public TranscriptScanner(Path configDir) {
		this(configDir, DEFAULT_RETENTION_MS);
	}

	public TranscriptScanner(Path configDir, long retentionMs) {
		this.configDir = configDir;
		this.retentionMs = retentionMs;
	}

	public void scan(long now) {
		Path projects;
		try {
			projects = PathGuard.checkProjectsDir(configDir);
			projectsMissing = false;
		} catch (PathGuard.GuardException e) {
			projectsMissing = true;
			return;
		}
		long cutoff = now - retentionMs;
		this.now = now;

		// True once the oldest future-dated record is no longer ahead and at least an hour has
		// passed since the last whole read. The rows that were first applied without their time
		// can then be replayed with it.
		boolean caughtUp = !TimeAhead.is(aheadFrom, now) && now - readAt >= REREAD_AHEAD_MS;

		// Start over with a whole re-read when the cutoff moved back by more
		// than a day, when a future-dated record is no longer ahead, or when a
		// session reports itself ahead.
		if (readAt == Long.MIN_VALUE) {
			readAt = now;
		} else if (cutoff + REREAD_MS < droppedTo || caughtUp
				|| sessions.values().stream().anyMatch(s -> s.ahead(now))) {
			readAt = now;
			aheadFrom = Long.MAX_VALUE;
			// Forgetting the tails makes every file replay from its start.
			files.clear();
			sessions.clear();
			records.clear();
			badLines = 0;
			changes++;
		}

		Set<Path> seen = new HashSet<>();
		try {
			// Depth 5 reaches <project>/<session>/subagents/<agent>.jsonl, which sits at depth 4.
			// Symbolic links are not followed.
			Files.walkFileTree(projects, EnumSet.noneOf(FileVisitOption.class), 5,
					new SimpleFileVisitor<>() {
						@Override
						public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes a) {
							// A root path has no file name.
							String name = directory.getFileName() == null ? "" : directory.getFileName().toString();
							// Hidden directories below the root are skipped.
							return !directory.equals(projects) && name.startsWith(".")
									? FileVisitResult.SKIP_SUBTREE
									: FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
							String name = f.getFileName().toString();
							if (attrs.isRegularFile() && name.endsWith(".jsonl") && !name.startsWith(".")) {
								long mtime = attrs.lastModifiedTime().toMillis();
								// Recent files are read; files already tracked
								// stay tracked even once they are older.
								if (mtime >= cutoff || files.containsKey(f)) {
									seen.add(f);
									TranscriptScanner.this.visit(projects, f, attrs.size(), mtime);
								}
							}
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFileFailed(Path f, IOException e) {
							// An unreadable file is skipped. It is not marked seen, so it stops
							// being tracked.
							return FileVisitResult.CONTINUE;
						}
					});
		} catch (IOException e) {
			// unreadable tree: keep whatever was read
		}

		// Files that vanished or were not visited this time are forgotten. If one comes back, it
		// is read from its first line.
		files.keySet().retainAll(seen);
		prune(cutoff);
		// Set after pruning so the next scan can tell whether the cutoff moved back.
		droppedTo = cutoff;
	}

	/** Replays the new lines of one transcript into its session. */
	private void visit(Path projects, Path file, long size, long mtime) {
		Tracked t = files.get(file);
		if (t == null) {
			Path relative = projects.relativize(file);
			// A subagent path has at least project/session/subagents/agent.jsonl; a main
			// transcript has only two names.
			boolean subagent = relative.getNameCount() >= 4
					&& relative.getName(relative.getNameCount() - 2).toString().equals(SUBAGENTS);
			// A subagent file belongs to the session named by the directory
			// above its subagents directory.
			String sessionId = subagent
					? relative.getName(relative.getNameCount() - 3).toString()
					: stem(file);

			t = new Tracked(new FileTail(file), sessionId, subagent);
			files.put(file, t);
		}
		Session session = sessions.computeIfAbsent(t.sessionId, Session::new);
		// Touched even when the file is unchanged, but never from a
		// modification time that lies in the future.
		if (!TimeAhead.is(mtime, now)) {
			session.touched(mtime);
		}
		// Size and time are stored only after a successful read, so a file whose read failed is
		// tried again on the next scan.
		if (size == t.size && mtime == t.mtime) {
			return; // nothing new; deliberately not counted as a change
		}
		// The lambda needs an effectively final reference.
		Tracked captured = t;
		try {
			PathGuard.checkTranscript(configDir, file);
			captured.tail.read(line -> accept(captured, session, line, mtime));
			captured.size = size;
			captured.mtime = mtime;
			session.setReadError(false);
		} catch (IOException | PathGuard.GuardException e) {
			session.setReadError(true);
		}
	}

	private void accept(Tracked t, Session session, String line, long fileMillis) {
		Entry entry = LineParser.parse(line);
		if (entry == null) {
			// Blank lines are not counted as bad.
			if (!line.isBlank()) {
				badLines++;
				session.badLine();
			}
			return;
		}
		// A future timestamp is remembered and the entry is applied without it.
		if (TimeAhead.is(entry.timeMillis, now)) {
			aheadFrom = Math.min(aheadFrom, entry.timeMillis);
			session.apply(entry.withoutTime(), t.subagent);
		} else {
			session.apply(entry, t.subagent);
		}
		// Only main transcripts feed the avoidable reader.
		if (!t.subagent) {
			session.avoidableReader().add(entry, entry.timeMillis > 0 ? entry.timeMillis : fileMillis);
		}
		if (!entry.hasUsage()) {
			return;
		}
		// Only main-chain rows mark reply boundaries. For keys A, A, B, previousWork gets A's bits
		// when B arrives, and 0 for the file's first reply.
		if (!entry.sidechain && !entry.usageKey.equals(t.replyKey)) {
			// A new reply starts: remember what the previous one did.
			t.previousWork = t.replyKey == null ? 0 : t.replyWork;
			t.replyKey = entry.usageKey;
			t.replyWork = 0;
		}
		if (!entry.sidechain) {
			// Sidechain rows never move this.
			t.replyWork |= entry.work;
		}
		long time = entry.timeMillis > 0 ? entry.timeMillis : fileMillis;
		UsageRecord existing = records.get(entry.usageKey);
		// Moves for every usage row, even one whose merge changes nothing.
		changes++;

		// The reply follows one that ran tests.
		boolean afterTest = (t.previousWork & WorkKinds.Kind.TEST.bit()) != 0;
		records.put(entry.usageKey,
				existing == null
						? new UsageRecord(entry.usageKey, t.sessionId, time, entry.model, entry.usage,
								entry.work, afterTest, t.subagent || entry.sidechain, entry.tools, entry.uses)
						: existing.merge(entry.usage, entry.model, entry.work, entry.tools, entry.uses));
	}

	private void prune(long cutoff) {
		// The counter moves only when something was removed.
		if (records.values().removeIf(r -> r.timeMillis < cutoff)) {
			changes++;
		}
		sessions.values().forEach(s -> s.avoidableReader().prune(cutoff));
		Set<String> live = new HashSet<>();
		for (Tracked t : files.values()) {
			live.add(t.sessionId);
		}
		for (Iterator<Map.Entry<String, Session>> it = sessions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Session> e = it.next();
			// A session stays while any tracked file names it or while its last write is within
			// retention.
			if (!live.contains(e.getKey()) && e.getValue().lastWriteMillis() < cutoff) {
				it.remove();
			}
		}
	}

	private static String stem(Path file) {
		String name = file.getFileName().toString();
		// Every name reaching here ends in .jsonl, because visitFile filters on it.
		return name.substring(0, name.length() - ".jsonl".length());
	}

	public Collection<UsageRecord> records() {
		// A read-only view that follows later scans, not a copy.
		return Collections.unmodifiableCollection(records.values());
	}

	/**
	 * A counter that moves whenever the records change or everything is
	 * re-read.
	 */
	public long changes() {
		return changes;
	}

	/**
	 * Half-open range: fromMillis is included and toMillis is excluded.
	 */
	public List<UsageRecord> recordsBetween(long fromMillis, long toMillis) {
		List<UsageRecord> out = new ArrayList<>();
		for (UsageRecord r : records.values()) {
			if (r.timeMillis >= fromMillis && r.timeMillis < toMillis) {
				out.add(r);
			}
		}
		return out;
	}

	/** Everything recorded against one session id. */
	public TokenBreakdown tokens(String sessionId) {
		TokenBreakdown.Builder b = new TokenBreakdown.Builder();
		for (UsageRecord r : records.values()) {
			if (r.sessionId.equals(sessionId)) {
				r.addTo(b);
			}
		}
		return b.build();
	}

	/** The live roster of sessions. */
	public Map<String, Session> sessions() {
		// Also a live read-only view; a whole re-read empties it.
		return Collections.unmodifiableMap(sessions);
	}

	public int badLines() {
		return badLines;
	}

	/** True when the projects directory failed the last check. */
	public boolean projectsMissing() {
		return projectsMissing;
	}

	int trackedFiles() {
		return files.size();
	}
}
