/*
 * Splits token use into ranked per-tool rows, each with a whole-number percentage of the total,
 * plus an Other bucket for tools that miss the cut and optional per-row drill-downs by token kind
 * and hour. Builder takes replies one at a time through add, dividing each reply evenly across the
 * distinct rows its tools map to, and build then ranks the rows. ofRows and of make the same shape
 * from counts already summed. The with methods return adjusted copies; withDrillsByDay and
 * withoutDrills hand back this itself when nothing would change.
 */
package usagemonitor.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TokenBreakdown {

    /**
     * TALK and SUB_AGENTS are also what toolName returns, and OTHER names the folded row that of
     * and ofRows look for by exact match.
     */
    public static final String TALK = "Talk (no tool)";
    public static final String SUB_AGENTS = "Sub-agents";
    public static final String OTHER = "Other";
    public static final String MCP = "MCP";
    public static final String MCP_OTHER = "MCP (other)";

    /**
     * Per-row drill-down: tokens of each kind and, in byHour, tokens keyed by the
     * epoch-millisecond start of each hour (see Builder.drill). NONE, all zero with no hours, is
     * what drill returns for a row without one.
     */
    public record Drill(long input, long cacheWrites, long cacheReads, long output, Map<Long, Long> byHour) {
        public static final Drill NONE = new Drill(0, 0, 0, 0, Map.of());

        public Drill(long input, long cacheWrites, long cacheReads, long output, Map<Long, Long> byHour) {
            // Map.copyOf makes byHour unmodifiable and detached from the caller's map; it throws
            // on a null map, key or value, and its iteration order is unspecified, so a sorted map
            // passed in is not kept sorted.
            byHour = java.util.Map.copyOf(byHour);
            this.input = input;
            this.cacheWrites = cacheWrites;
            this.cacheReads = cacheReads;
            this.output = output;
            this.byHour = byHour;
        }

        /**
         * Adds two drills field by field and sums tokens for hours both share; e.g. {0:5} plus
         * {0:2, 3600000:4} gives {0:7, 3600000:4}. withoutNames uses it to merge MCP rows.
         */
        Drill plus(Drill other) {
            var hours = new java.util.TreeMap<>(byHour);
            other.byHour.forEach((h, t) -> hours.merge(h, t, Long::sum));
            return new Drill(input + other.input, cacheWrites + other.cacheWrites,
                    cacheReads + other.cacheReads, output + other.output, hours);
        }

        public long total() {
            return input + cacheWrites + cacheReads + output;
        }
    }

    public static final int TOOL_ROWS = 8;
    /**
     * One hour in milliseconds, 3,600,000; the int product fits before widening to long.
     */
    private static final long HOUR = 60 * 60_000;

    /**
     * pct is a whole percent of the breakdown total, rounded half up.
     */
    public record Row(String name, long tokens, int pct) {
    }

    /**
     * Tokens in the Other row and how many tools it stands for.
     */
    public record Folded(long tokens, int tools) {
    }

    /**
     * Sum of the four token kinds; every percentage here is taken against it.
     */
    private final long total;
    private final List<Row> rows;
    private final Map<String, Drill> drills;
    private final Folded other;
    private final long input;
    private final long cacheWrites;
    private final long cacheReads;
    private final long output;

    private TokenBreakdown(long total, List<Row> rows, Folded other,
                           long input, long cacheWrites, long cacheReads, long output) {
        this(total, rows, other, input, cacheWrites, cacheReads, output, Map.of());
    }

    private TokenBreakdown(long total, List<Row> rows, Folded other,
                           long input, long cacheWrites, long cacheReads, long output,
                           Map<String, Drill> drills) {
        this.drills = java.util.Map.copyOf(drills);
        this.total = total;
        this.rows = List.copyOf(rows);
        this.other = other;
        this.input = input;
        this.cacheWrites = cacheWrites;
        this.cacheReads = cacheReads;
        this.output = output;
    }

    /**
     * Gives 0 when total is zero or negative, so an empty span never divides by zero; e.g. 250 of
     * 1,000 gives 25, and 1 of 300 rounds to 0.
     */
    static Row row(String tool, long tokens, long total) {
        return new Row(tool, tokens, total <= 0 ? 0 : (int) Math.round(100.0 * tokens / total));
    }

    public static TokenBreakdown of(List<Row> kept, int keptRestOfTools,
                                    long input, long cacheWrites, long cacheReads, long output) {
        return of(kept, keptRestOfTools, input, cacheWrites, cacheReads, output, Map.of());
    }

    /**
     * Recomputes percentages against the four-kind total, so percents in kept are ignored. The
     * folded token count comes from the row named OTHER (the last such row if several, 0 if none),
     * while the folded tool count is taken as given.
     */
    public static TokenBreakdown of(List<Row> kept, int keptRestOfTools,
                                    long input, long cacheWrites, long cacheReads, long output,
                                    Map<String, Drill> drills) {
        long total = input + cacheWrites + cacheReads + output;
        var rows = new java.util.ArrayList<Row>();
        long folded = 0;
        for (var row : kept) {
            rows.add(row(row.name(), row.tokens(), total));
            if (row.name().equals(OTHER)) folded = row.tokens();
        }
        return new TokenBreakdown(total, rows, new Folded(folded, keptRestOfTools),
                input, cacheWrites, cacheReads, output, drills);
    }

    public boolean hasDrills() {
        // Record equality means a drill counts only if some field is non-zero or it has at least
        // one hour.
        return drills.values().stream().anyMatch(d -> !d.equals(Drill.NONE));
    }

    /**
     * Swaps each drill's hourly map for what DrillBars.folded returns in the UI zone. A drill is
     * rebuilt when the result is a different instance, but changed is set only if it is also
     * unequal; if no map changes that way the new map is discarded and this comes back.
     */
    public TokenBreakdown withDrillsByDay(java.time.ZoneId uiZone) {
        java.util.Map<String, Drill> days = new java.util.LinkedHashMap<>();
        boolean changed = false;
        for (var entry : drills.entrySet()) {
            var drill = entry.getValue();
            var folded = DrillBars.folded(drill.byHour(), uiZone);
            changed |= folded != drill.byHour() && !folded.equals(drill.byHour());
            days.put(entry.getKey(), folded == drill.byHour() ? drill : new Drill(
                    drill.input(), drill.cacheWrites(), drill.cacheReads(), drill.output(), folded));
        }
        return changed ? new TokenBreakdown(total, rows, other, input, cacheWrites, cacheReads, output, days) : this;
    }

    public TokenBreakdown withoutDrills() {
        return drills.isEmpty() ? this
                : new TokenBreakdown(total, rows, other, input, cacheWrites, cacheReads, output);
    }

    /**
     * Collapses every MCP row, the plain label or one named for a server, into one MCP_OTHER row
     * at the place of the first, summing tokens and merging drills with Drill.plus; other rows
     * keep their order. E.g. MCP · a 100, Read 80, MCP · b 50 become MCP (other) 150, Read 80,
     * with percents recomputed. Rows without a drill add none, and the folded Other bucket stays
     * as is.
     */
    public TokenBreakdown withoutNames() {
        var rows = new java.util.LinkedHashMap<String, Long>();
        var drills = new java.util.LinkedHashMap<String, Drill>();
        for (var row : this.rows) {
            String name = row.name().startsWith("MCP · ") || row.name().equals(MCP)
                    ? MCP_OTHER : row.name();
            rows.merge(name, row.tokens(), Long::sum);
            if (this.drills.containsKey(row.name())) drills.merge(name, this.drills.get(row.name()), Drill::plus);
        }
        var merged = new java.util.ArrayList<Row>();
        rows.forEach((tool, tokens) -> merged.add(row(tool, tokens, total)));
        return new TokenBreakdown(total, merged, other, input, cacheWrites, cacheReads, output, drills);
    }

    /**
     * Never null: a row without a drill, or a name not in the breakdown, gives Drill.NONE.
     */
    public Drill drill(String tool) {
        return drills.getOrDefault(tool, Drill.NONE);
    }

    public long total() {
        return total;
    }

    public List<Row> rows() {
        return rows;
    }

    public Folded other() {
        return other;
    }

    public long input() {
        return input;
    }

    public long cacheWrites() {
        return cacheWrites;
    }

    public long cacheReads() {
        return cacheReads;
    }

    public long output() {
        return output;
    }

    /**
     * Same rounding as row, for callers holding a token count but no row.
     */
    public int pct(long tokens) {
        return total <= 0 ? 0 : (int) Math.round(100.0 * tokens / total);
    }

    /**
     * Null or blank means a reply with no tool. mcp__server__tool keeps only the server, so
     * mcp__files__read becomes MCP · files, and mcp__files, lacking a second separator, becomes
     * MCP · files too. A few related tools share a row; any other name stands as is.
     */
    public static String toolName(String tool) {
        if (tool == null || tool.isBlank()) return TALK;
        if (tool.startsWith("mcp__")) {
            var rest = tool.substring(5);
            int cut = rest.indexOf("__");
            return "MCP · " + (cut < 0 ? rest : rest.substring(0, cut));
        }
        return switch (tool) {
            case "MultiEdit", "NotebookEdit" -> "Edit";
            case "WebFetch", "WebSearch" -> "Web";
            case "Task", "Agent" -> SUB_AGENTS;
            default -> tool;
        };
    }

    /**
     * Distinct rows for one reply, in first-seen order. A sub-agent reply goes wholly to
     * SUB_AGENTS whatever its tools. Otherwise blank names drop out when a real tool is present
     * and TALK stands alone only when nothing else is: [Read, Read, Grep] gives {Read, Grep}, ["",
     * Edit] gives {Edit}, and [] gives {Talk (no tool)}.
     */
    public static Set<String> rowsOf(List<String> tools, boolean subAgent) {
        var rows = new LinkedHashSet<String>();
        if (subAgent) {
            rows.add(SUB_AGENTS);
        } else {
            for (var tool : tools) rows.add(toolName(tool));
            rows.remove(TALK);
            if (rows.isEmpty()) rows.add(TALK);
        }
        return rows;
    }

    /**
     * Builds from tokens already summed per row name; null or non-positive counts are skipped. The
     * rest rank by tokens descending, ties by name, and the first TOOL_ROWS become rows; later
     * ones fold into Other with any incoming OTHER entry, which counts as one tool. The TALK row
     * and then the Other row come after the ranked tools, whatever their size.
     */
    public static TokenBreakdown ofRows(Map<String, Long> toolTokens,
                                        long input, long cacheWrites, long cacheReads, long output) {
        long total = input + cacheWrites + cacheReads + output;
        var ranked = new java.util.ArrayList<java.util.Map.Entry<String, Long>>();
        long talk = 0;
        long restTokens = 0;
        int restTools = 0;
        for (var entry : toolTokens.entrySet()) {
            long tokens = entry.getValue() == null ? 0 : entry.getValue();
            if (tokens <= 0) continue;
            if (entry.getKey().equals(TALK)) {
                talk += tokens;
            } else if (entry.getKey().equals(OTHER)) {
                restTokens += tokens;
                restTools++;
            } else {
                ranked.add(java.util.Map.entry(entry.getKey(), tokens));
            }
        }
        ranked.sort((a, b) -> a.getValue().equals(b.getValue())
                ? a.getKey().compareTo(b.getKey())
                : Long.compare(b.getValue(), a.getValue()));
        var rows = new java.util.ArrayList<Row>();
        for (int i = 0; i < ranked.size(); i++) {
            if (i < TOOL_ROWS) {
                rows.add(row(ranked.get(i).getKey(), ranked.get(i).getValue(), total));
            } else {
                restTokens += ranked.get(i).getValue();
                restTools++;
            }
        }
        if (talk > 0) rows.add(row(TALK, talk, total));
        if (restTools > 0) rows.add(row(OTHER, restTokens, total));
        return new TokenBreakdown(total, rows, new Folded(restTokens, restTools),
                input, cacheWrites, cacheReads, output);
    }

    /**
     * Accumulates in doubles because an even split across rows leaves fractions; rounding down
     * happens once per row, kind and hour at build time.
     */
    public static final class Builder {
        private final Map<String, Double> tools = new LinkedHashMap<>();
        /**
         * Per row: index 0 input, 1 cache writes, 2 cache reads, 3 output.
         */
        private final Map<String, double[]> kinds = new LinkedHashMap<>();
        /**
         * Per row: tokens by hour start, filled only for replies given a time.
         */
        private final Map<String, Map<Long, Double>> spread = new LinkedHashMap<>();
        private double talk;
        private long input;
        private long cacheWrites;
        private long cacheReads;
        private long output;

        public Builder add(List<String> tools, boolean subAgent,
                           long input, long cacheWrites, long cacheReads, long output) {
            // epochMs of -1 records kinds but no hourly spread.
            return add(-1, tools, subAgent, input, cacheWrites, cacheReads, output);
        }

        /**
         * Totals take the whole reply. A TALK reply goes wholly to talk, which stays out of tools
         * so build never ranks or folds it. Otherwise the reply splits evenly over its distinct
         * rows: 300 tokens for tools [Read, Edit, Read] gives Read 150 and Edit 150.
         */
        public Builder add(long epochMs, List<String> tools, boolean subAgent,
                           long input, long cacheWrites, long cacheReads, long output) {
            long replyTokens = input + cacheWrites + cacheReads + output;
            this.input += input;
            this.cacheWrites += cacheWrites;
            this.cacheReads += cacheReads;
            this.output += output;
            var rows = rowsOf(tools, subAgent);
            if (rows.contains(TALK)) {
                talk += replyTokens;
                drill(TALK, 1, epochMs, input, cacheWrites, cacheReads, output);
            } else for (var tool : rows) {
                this.tools.merge(tool, (double) replyTokens / rows.size(), Double::sum);
                drill(tool, rows.size(), epochMs, input, cacheWrites, cacheReads, output);
            }
            return this;
        }

        /**
         * Adds this row's 1/sharers share of each kind and, when epochMs is not negative, adds the
         * share to the hour containing it: 7,200,123 ms lands in the 7,200,000 bucket.
         */
        private void drill(String tool, int sharers, long epochMs,
                           long input, long cacheWrites, long cacheReads, long output) {
            var byKind = kinds.computeIfAbsent(tool, t -> new double[4]);
            byKind[0] += (double) input / sharers;
            byKind[1] += (double) cacheWrites / sharers;
            byKind[2] += (double) cacheReads / sharers;
            byKind[3] += (double) output / sharers;
            if (epochMs >= 0) {
                spread.computeIfAbsent(tool, t -> new LinkedHashMap<>())
                        .merge((epochMs - java.lang.Math.floorMod(epochMs, HOUR)),
                                (double) (input + cacheWrites + cacheReads + output) / sharers, Double::sum);
            }
        }

        /**
         * Sums kinds and hours over all names before rounding, so a folded Other drill rounds each
         * total once; names with no record add nothing, and the TreeMap orders hours ascending.
         */
        private Drill drillOf(List<String> names) {
            var byKind = new double[4];
            var hours = new java.util.TreeMap<Long, Double>();
            for (var name : names) {
                var kinds = this.kinds.get(name);
                if (kinds != null) for (int i = 0; i < 4; i++) byKind[i] += kinds[i];
                this.spread.getOrDefault(name, Map.of())
                        .forEach((hour, tokens) -> hours.merge(hour, tokens, Double::sum));
            }
            var byHour = new LinkedHashMap<Long, Long>();
            hours.forEach((hour, tokens) -> byHour.put(hour, whole(tokens)));
            return new Drill(whole(byKind[0]), whole(byKind[1]), whole(byKind[2]), whole(byKind[3]), byHour);
        }

        /**
         * List.sort is stable, so tools with equal shares keep the order they were first added.
         * The first TOOL_ROWS get a row and a drill each; the rest merge into one Other row whose
         * drill spans all their names. TALK and then Other come last. Row tokens are floored, so
         * they can sum a little below total.
         */
        public TokenBreakdown build() {
            long total = input + cacheWrites + cacheReads + output;
            var ranked = new java.util.ArrayList<>(tools.entrySet());
            ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
            var rows = new java.util.ArrayList<Row>();
            var drills = new java.util.LinkedHashMap<String, Drill>();
            var restNames = new java.util.ArrayList<String>();
            double restTokens = 0;
            int restTools = 0;
            for (int i = 0; i < ranked.size(); i++) {
                String tool = ranked.get(i).getKey();
                if (i < TOOL_ROWS) {
                    rows.add(row(tool, ranked.get(i).getValue(), total));
                    drills.put(tool, drillOf(List.of(tool)));
                } else {
                    restTokens += ranked.get(i).getValue();
                    restNames.add(tool);
                    restTools++;
                }
            }
            if (talk > 0) {
                rows.add(row(TALK, talk, total));
                drills.put(TALK, drillOf(List.of(TALK)));
            }
            if (restTools > 0) {
                rows.add(row(OTHER, restTokens, total));
                drills.put(OTHER, drillOf(restNames));
            }
            return new TokenBreakdown(total, rows, new Folded(whole(restTokens), restTools),
                    input, cacheWrites, cacheReads, output, drills);
        }

        private static Row row(String tool, double tokens, long total) {
            // Floors the double share before TokenBreakdown.row takes its percentage.
            return TokenBreakdown.row(tool, whole(tokens), total);
        }

        // Rounds down, allowing for the floating-point error left by even splits.
        private static long whole(double tokens) {
            // E.g. a sum meant to be 100 that comes out as 99.9999999999 still gives 100, while
            // 99.5 gives 99.
            return (long) java.lang.Math.floor(tokens + 1e-6);
        }
    }
}
