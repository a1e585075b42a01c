package usagemonitor.core.text;

import java.util.List;

import usagemonitor.core.ContextFill;
import usagemonitor.core.TokenBreakdown;

/**
 * The words the "Where its tokens went" page shows: headings, legends, footnotes and
 * screen-reader lines, as constants and pure functions.
 */
public final class SpentWords {

    private SpentWords() {
    }

    // ── Headings and the small labels near them ───────────────────────────────────────────
    public static final String CONTEXT_HEAD = "CONTEXT WINDOW";
    public static final String CONTEXT = "CONTEXT";
    private static final String FROM_LATEST = "From the latest turn.";

    public static final String CONTEXT_FROM = "Read from this session's latest turn.";

    public static final String NO_CONTEXT = "Not known yet: no reply has said how full it is.";

    public static final String TOKENS_HEAD = "WHERE THIS SESSION'S TOKENS WENT";

    /** The shorter form of {@link #TOKENS_HEAD}. */
    public static final String TOKENS_HEAD_SHORT = "WHERE ITS TOKENS WENT";

    /** How long replies are kept: 8 days. */
    public static final long KEPT_MS = 8L * 24 * 60 * 60 * 1000;

    public static final String BY_TOOL = "BY TOOL";
    public static final String BY_KIND = "BY KIND";
    public static final String NONE = "No replies kept for this session yet.";
    public static final String FOOT =
            "From your local Claude Code files. Tool and server names only, as you named them.";
    public static final String BY_HOUR = "BY HOUR";
    public static final String BY_DAY = "BY DAY";
    public static final String CLICK_ROW = "Click a row for more.";
    public static final String ROWS_OPEN = "Rows open with Enter.";

    /** The place of a row inside a breakdown list, and whether it is open. */
    public static String rowPlace(int row, int rows, boolean open) {
        // The text starts with a comma so it can be appended to a row's label. For example, (2, 5,
        // false) gives ", row 2 of 5, closed, opens with Enter".
        return ", row " + row + " of " + rows + (open ? ", open, closes with Enter" : ", closed, opens with Enter");
    }

    // ── One plain-language line under most tool names ──────────────────────────────────────
    /** Null when the name needs no help. */
    public static String toolLine(String name) {
        // The name must not be null. "MCP" alone and every "MCP · <server>" name share one line,
        // so they are tested before the switch, which only matches whole names.
        if (name.equals("MCP") || name.startsWith("MCP · ")) return "Tools from an added MCP server.";
        return switch (name) {
            case "Read" -> "Reads files into the session.";
            case "Edit" -> "Changes parts of files (Edit, MultiEdit and NotebookEdit together).";
            case "Write" -> "Writes whole files.";
            case "Bash" -> "Runs shell commands.";
            case "Grep" -> "Searches inside files for text.";
            case "Glob" -> "Finds files by name or pattern.";
            case "Web" -> "Fetches web pages and searches the web.";
            case "Sub-agents" -> "Work handed to helper agents, including their own tool use and replies.";
            case "Skill" -> "Loads a skill's instructions.";
            case "TodoWrite" -> "Keeps the session's task list.";
            case "Talk (no tool)" -> "Replies that called no tool.";
            case "Other" -> "The smaller tools, together.";
            default -> null;
        };
    }

    // ── The totals line ───────────────────────────────────────────────────────────────────
    public static String total(TokenBreakdown t, boolean full) {
        // The "8 days" wording has to stay in step with KEPT_MS.
        return ContextFill.tokens(t.total()) + " tokens " + (full ? "in all" : "in the last 8 days");
    }

    /** The short phrasing of {@link #total(TokenBreakdown, boolean)}, without the word "tokens". */
    public static String totalShort(TokenBreakdown t, boolean full) {
        return ContextFill.tokens(t.total()) + (full ? " in all" : " in the last 8 days");
    }

    /** True when the oldest reply is known and still inside the kept period. */
    public static boolean allKept(long oldestMs, long now) {
        // KEPT_MS is 691,200,000 ms. An oldestMs of 0 or less means the oldest reply is unknown,
        // and the result is then always false.
        return oldestMs > 0 && now - oldestMs < KEPT_MS;
    }

    /** One legend entry: its label with its percentage, and its token count. */
    public record Part(String label, long tokens) {
    }

    /** The legend beside the kind stack, each carrying its share of the total. */
    public static List<Part> kinds(TokenBreakdown t) {
        // The legend order is fixed and is the same in both kinds overloads.
        return List.of(
                part("Cache reads", t.cacheReads(), t),
                part("Fresh input", t.input(), t),
                part("Cache writes", t.cacheWrites(), t),
                part("Output", t.output(), t));
    }

    private static Part part(String label, long tokens, TokenBreakdown t) {
        return new Part(label + " " + pct(tokens, t), tokens);
    }

    /** The drill's legend beside its stack, sharing the drill's own total. */
    public static List<Part> kinds(TokenBreakdown.Drill d) {
        final long total = d.total();
        return List.of(
                part("Cache reads", d.cacheReads(), total),
                part("Fresh input", d.input(), total),
                part("Cache writes", d.cacheWrites(), total),
                part("Output", d.output(), total));
    }

    private static Part part(String label, long tokens, long total) {
        // A total of 0 or less gives 0% instead of dividing by zero. For example, 3 of 1,000
        // tokens is 0.3, which rounds to 0 and is shown as "<1%"; 0 tokens shows "0%".
        final int p = total <= 0 ? 0 : (int) Math.round(100.0 * tokens / total);
        return new Part(label + " " + ((p == 0 && tokens > 0) ? "<1%" : p + "%"), tokens);
    }

    /** The share written as a whole percent, said "<1%" when something real rounds down to none. */
    public static String pct(long tokens, TokenBreakdown t) {
        final int p = t.pct(tokens);
        // A real but tiny share never reads as 0%. Only zero tokens gives "0%".
        return (p == 0 && tokens > 0) ? "<1%" : p + "%";
    }

    /** The spoken form of a shown line: "<1%" is read out as words. */
    public static String spoken(String shown) {
        // Every "<1%" in the line is replaced, not just the first.
        return shown.replace("<1%", "less than 1 percent");
    }

    // ── Live context headline and summary ─────────────────────────────────────────────────
    /** The session's share of the current 5-hour window; {@code <0} means no share yet. */
    public static String share(String weighting, double pct) {
        // Any negative pct means no share yet. Math.round rounds halves up, so 12.5 is said as
        // 13%.
        return pct < 0
                ? "This session has no share of " + weighting + "'s use in the current 5-hour window yet."
                : "This session is about " + Math.round(pct) + "% of " + weighting
                        + "'s use in the current 5-hour window.";
    }

    /** The panel's source line followed by the session's share. */
    public static String fromLatest(String weighting, double pct) {
        return FROM_LATEST + " " + share(weighting, pct);
    }

    /** {@link #fromLatest(String, double)}, or only its source line when {@code withRatio} is false. */
    public static String fromLatest(String weighting, double pct, boolean withRatio) {
        return withRatio ? fromLatest(weighting, pct) : FROM_LATEST;
    }

    /** How much stands behind the folded "Other" row, as a share of the total. Null when nothing was folded. */
    public static String other(TokenBreakdown t) {
        TokenBreakdown.Folded o = t.other();
        // With no folded tools there is no Other row to explain. Three tools gives "3 other tools
        // combined"; one gives "1 other tool combined".
        if (o.tools() == 0) return null;
        return "Other (" + pct(o.tokens(), t) + "): "
                + o.tools() + " other tool" + (o.tools() == 1 ? "" : "s") + " combined";
    }
}
