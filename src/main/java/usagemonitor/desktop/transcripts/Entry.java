/*
 * Holds the meaning of one parsed transcript line as an immutable value. The three public
 * constructors chain into one private constructor, which fills the later fields with defaults: no
 * detail, title or read, empty tool and use lists, and no compaction. Each with-method and both
 * factories build a fresh Entry that copies every field and changes only the named ones, so
 * LineParser assembles an entry through a chain of such calls. The private constructor normalizes
 * what it stores: a null usage becomes Usage.ZERO, both lists are copied, and compaction tokens
 * are clamped at zero.
 */
package usagemonitor.desktop.transcripts;

import java.util.List;

// What a transcript line meant, as far as the monitor cares. The line itself is never kept.
public final class Entry {
    public enum Kind {
        IGNORE,             // anything the monitor does not count as an event
        USER_PROMPT,        // a genuine human prompt: opens an assistant turn
        USER_TOOL_RESULT,   // a tool answer fed back in: the model responding, not waiting
        USER_INTERRUPT,     // "[Request interrupted by user...]": stops the turn
        /**
         * LineParser picks this when the stop reason is tool_use or when the last content block is
         * a tool_use block, even if a different stop reason is set.
         */
        ASSISTANT_TOOL_USE,
        ASSISTANT_OPEN,     // sliced reply, more to come
        /**
         * Any stop reason other than pause_turn, with no trailing tool_use block.
         */
        ASSISTANT_DONE,
        ASSISTANT_ERROR,    // an assistant line reporting a failed request
        SYSTEM_ERROR        // a platform failure reported as a transcript line
    }

    public final Kind kind;
    /**
     * -1 for title entries and for copies made by withoutTime.
     */
    public final long timeMillis;
    public final String usageKey;   // identifies the usage of this assistant line for deduplication
    /**
     * Never null: the constructor substitutes Usage.ZERO.
     */
    public final Usage usage;
    public final String model;
    public final String sessionId;
    public final String cwd;
    /**
     * Only a string matching LineParser's code pattern, or "api_error" when an assistant error
     * carries no usable code; null for non-error kinds.
     */
    public final String errorCode;
    public final boolean sidechain;
    /**
     * Bit set built by OR-ing WorkKinds bits over the line's tool_use blocks; the shorter
     * constructors leave it 0.
     */
    public final int work;
    public final List<String> tools;
    // The prompt/response text fields (see Detail), or null.
    public final Detail detail;
    // A session title (custom or AI-generated), or null.
    public final String title;
    /**
     * True for a custom-title line, false for an AI-generated one.
     */
    public final boolean userTitle;
    /**
     * Nonzero only through compacted(), and never negative.
     */
    public final long compactTokens;
    /**
     * Set only by compacted(), for an automatic compaction boundary.
     */
    public final boolean autoCompact;
    public final List<TopUses.Use> uses;
    /**
     * Set through withResult; true when any tool_result block on the line has is_error set.
     */
    public final boolean toolError;
    /**
     * Null when the tool failed or when the result was not a complete file-text read.
     */
    public final Read read;

    /**
     * Shortest form: not a sidechain, no work bits, all later fields defaulted.
     */
    public Entry(
            Kind kind,
            long timeMillis,
            String usageKey,
            Usage usage,
            String model,
            String sessionId,
            String cwd,
            String errorCode) {
        this(kind, timeMillis, usageKey, usage, model, sessionId, cwd, errorCode, false);
    }

    public Entry(
            Kind kind,
            long timeMillis,
            String usageKey,
            Usage usage,
            String model,
            String sessionId,
            String cwd,
            String errorCode,
            boolean sidechain) {
        this(kind, timeMillis, usageKey, usage, model, sessionId, cwd, errorCode, sidechain, 0);
    }

    public Entry(
            Kind kind,
            long timeMillis,
            String usageKey,
            Usage usage,
            String model,
            String sessionId,
            String cwd,
            String errorCode,
            boolean sidechain,
            int work) {
        this(kind, timeMillis, usageKey, usage, model, sessionId, cwd, errorCode, sidechain, work,
                null, null, false, List.of(), 0, false, List.of(), false, null);
    }

    /**
     * Callers must pass non-null lists with no null elements, because List.copyOf rejects nulls.
     */
    private Entry(
            Kind kind,
            long timeMillis,
            String usageKey,
            Usage usage,
            String model,
            String sessionId,
            String cwd,
            String errorCode,
            boolean sidechain,
            int work,
            Detail detail,
            String title,
            boolean userTitle,
            List<String> tools,
            long compactTokens,
            boolean autoCompact,
            List<TopUses.Use> uses,
            boolean toolError,
            Read read) {
        this.autoCompact = autoCompact;
        this.toolError = toolError;
        this.read = read;
        // A negative count such as -5 is stored as 0.
        this.compactTokens = Math.max(0, compactTokens);
        // The copies are unmodifiable, so later changes to the caller's list never show through.
        this.uses = List.copyOf(uses);
        this.tools = List.copyOf(tools);
        this.title = title;
        this.userTitle = userTitle;
        this.kind = kind;
        this.timeMillis = timeMillis;
        this.usageKey = usageKey;
        this.usage = usage == null ? Usage.ZERO : usage;
        this.model = model;
        this.sessionId = sessionId;
        this.cwd = cwd;
        this.errorCode = errorCode;
        this.sidechain = sidechain;
        this.work = work;
        this.detail = detail;
    }

    /**
     * LineParser.parse uses this after the line is classified, so every kind can carry the flag.
     */
    Entry withSidechain(boolean sidechain) {
        return new Entry(kind, timeMillis, usageKey, usage, model, sessionId, cwd, errorCode,
                sidechain, work, detail, title, userTitle, tools, compactTokens, autoCompact, uses, toolError,
                read);
    }

    /**
     * Same entry with time -1, the value that title entries also carry.
     */
    Entry withoutTime() {
        return new Entry(kind, -1, usageKey, usage, model, sessionId, cwd, errorCode, sidechain,
                work, detail, title, userTitle, tools, compactTokens, autoCompact, uses, toolError, read);
    }

    Entry withTools(List<String> tools) {
        return new Entry(kind, timeMillis, usageKey, usage, model, sessionId, cwd, errorCode,
                sidechain, work, detail, title, userTitle, tools, compactTokens, autoCompact, uses, toolError,
                read);
    }

    Entry withDetail(Detail detail) {
        return new Entry(kind, timeMillis, usageKey, usage, model, sessionId, cwd, errorCode,
                sidechain, work, detail, title, userTitle, tools, compactTokens, autoCompact, uses, toolError,
                read);
    }

    Entry withUses(List<TopUses.Use> uses) {
        return new Entry(kind, timeMillis, usageKey, usage, model, sessionId, cwd, errorCode,
                sidechain, work, detail, title, userTitle, tools, compactTokens, autoCompact, uses, toolError,
                read);
    }

    /**
     * IGNORE kind and time -1: the entry carries only a session title and never counts as an
     * event.
     */
    static Entry title(String sessionId, String title, boolean userTitle) {
        return new Entry(Kind.IGNORE, -1, null, null, null, sessionId, null, null,
                false, 0, null, title, userTitle, List.of(), 0, false, List.of(), false, null);
    }

    /**
     * IGNORE kind, so the compaction is not an event, but it still carries time, session and cwd
     * alongside the token count.
     */
    static Entry compacted(long timeMillis, String sessionId, String cwd, long tokens) {
        return new Entry(Kind.IGNORE, timeMillis, null, null, null, sessionId, cwd, null,
                false, 0, null, null, false, List.of(), tokens, true, List.of(), false, null);
    }

    /**
     * LineParser passes a null read whenever toolError is true.
     */
    Entry withResult(boolean toolError, Read read) {
        return new Entry(kind, timeMillis, usageKey, usage, model, sessionId, cwd, errorCode,
                sidechain, work, detail, title, userTitle, tools, compactTokens, autoCompact, uses,
                toolError, read);
    }

    /**
     * Requires both a dedup key and nonzero counts. A line with usage but no message id and no
     * uuid has a null key, so it returns false even though its counts are nonzero.
     */
    public boolean hasUsage() {
        return usageKey != null && !usage.isZero();
    }

    // What one tool answer taught us about a file: the path and content are kept only as hashes.
    public record Read(String part, String hash, long tokens) {
    }
}
