package usagemonitor.desktop.transcripts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tokens a transcript shows were avoidable: a cache miss after a long pause, a reply after a failed
 * tool or an assistant error, context lost to auto-compaction, and repeated reads of an unchanged file.
 */
public final class Avoidable {
    static final long PAUSE_MS = 5 * 60_000L;
    static final int MAX_READS = 20_000;
    public static final Summary NONE = new Summary(List.of());

    public static Summary summary(List<Item> items) {
        return items.isEmpty() ? NONE : new Summary(items);
    }

    private Avoidable() {}

    public enum Reason { CACHE, COMPACT, RETRY, REPEAT }

    /** One avoidable item. `minutes` is zero except for a cache miss (the gap that lost the cache). */
    public record Item(Reason reason, long atMillis, long tokens, int minutes) {}

    /** Items held as an immutable copy. */
    public record Summary(List<Item> items) {
        public Summary {
            items = List.copyOf(items);
        }

        /** Everything except REPEAT. */
        public long avoidable() {
            return items.stream().filter(item -> item.reason() != Reason.REPEAT).mapToLong(Item::tokens).sum();
        }

        public long repeated() {
            return items.stream().filter(item -> item.reason() == Reason.REPEAT).mapToLong(Item::tokens).sum();
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /** One reply assembled from its streamed entries: the wait before it, its usage, and what ran inside it. */
    private static final class Reply {
        final String key;
        final long at;
        final long gap;    // milliseconds since the previous reply; 0 for the first
        /** Context of the previous reply. */
        final long before;
        final boolean afterError;
        long input;
        long cacheWrite;
        long cacheRead;
        long output;
        boolean compacted;

        Reply(String key, long at, long gap, long before, boolean afterError) {
            this.key = key;
            this.at = at;
            this.gap = gap;
            this.before = before;
            this.afterError = afterError;
        }

        void take(Usage usage) {
            // The maximum is taken, not the sum, so several entries of one reply never count its
            // usage twice.
            input = Math.max(input, usage.input);
            cacheWrite = Math.max(cacheWrite, usage.cacheWrite);
            cacheRead = Math.max(cacheRead, usage.cacheRead);
            output = Math.max(output, usage.output);
        }

        long context() {
            return input + cacheWrite + cacheRead;
        }

        /** Adds this reply's avoidable items. */
        void addTo(List<Item> out) {
            // A cache miss needs a pause of at least five minutes and a previous reply with
            // context.
            if (gap >= PAUSE_MS && before > 0) {
                // Example: before 50,000, cacheRead 10,000 and cacheWrite 45,000 give min(45,000,
                // 40,000) = 40,000 missed. A 7-minute gap gives minutes 7.
                long missed = Math.min(cacheWrite, Math.max(0, before - cacheRead));
                if (missed > 0) out.add(new Item(Reason.CACHE, at, missed, (int) (gap / 60_000)));
            }
            // A reply after an error counts in full: context plus output.
            if (afterError) out.add(new Item(Reason.RETRY, at, context() + output, 0));
            if (compacted) out.add(new Item(Reason.COMPACT, at, context(), 0));
        }
    }

    /** Fed one transcript's entries in file order. */
    public static final class Reader {
        private final List<Item> done = new ArrayList<>();
        private final Map<String, String> reads = new HashMap<>(); // hash of the newest read of each file part
        private Reply reply;
        private long lastAt = -1;       // sidechain replies are ignored, so they cannot move this
        private long lastContext;       // context of the previous reply
        private boolean error;          // since the last reply

        public synchronized void add(Entry entry, long at) {
            // Sidechain entries are ignored entirely, including their errors, reads and usage.
            if (entry == null || entry.sidechain) return;
            if (entry.kind == Entry.Kind.ASSISTANT_ERROR || entry.toolError) error = true;
            if (entry.autoCompact) {
                // The cache died with the history, so the next reads re-read the files.
                if (entry.compactTokens > 0) done.add(new Item(Reason.COMPACT, at, entry.compactTokens, 0));
                else if (reply != null) reply.compacted = true;
                // The reads are forgotten, so the first read of a file after compaction is not
                // counted as a repeat.
                reads.clear();
            }
            if (entry.read != null) {
                String prior = reads.get(entry.read.part());
                if (entry.read.hash().equals(prior)) done.add(new Item(Reason.REPEAT, at, entry.read.tokens(), 0));
                // Once MAX_READS parts are tracked, new parts are no longer recorded, but tracked
                // ones keep updating. The map never exceeds 20,000 entries.
                if (prior != null || reads.size() < MAX_READS) reads.put(entry.read.part(), entry.read.hash());
            }
            if (entry.hasUsage()) {
                // A new usage key closes the previous reply, which then becomes the base for the
                // new reply's gap and context.
                if (reply == null || !reply.key.equals(entry.usageKey)) {
                    if (reply != null) {
                        reply.addTo(done);
                        lastAt = reply.at;
                        lastContext = reply.context();
                    }
                    // The error flag passes to the new reply and then resets. The first reply has
                    // gap 0.
                    reply = new Reply(entry.usageKey, at, lastAt < 0 ? 0 : at - lastAt, lastContext, error);
                    error = false;
                }
                reply.take(entry.usage);
            }
        }

        public synchronized List<Item> items() {
            List<Item> out = new ArrayList<>(done);
            // The open reply may still grow, so its items go into the copy and never into done.
            if (reply != null) reply.addTo(out);
            out.sort(Comparator.comparingLong(Item::atMillis));
            return out;
        }

        /** Drops finished items older than the cutoff. */
        public synchronized void prune(long cutoff) {
            // Only finished items are pruned; the open reply is kept whatever its time.
            done.removeIf(item -> item.atMillis() < cutoff);
        }
    }
}
