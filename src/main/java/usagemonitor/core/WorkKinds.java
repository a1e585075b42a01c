/*
 * Sorts tool calls into five kinds of work: named tools through a fixed table, shell tools by
 * reading the command line segment by segment. Kinds double as bit flags so a set of them fits one
 * int, which kinds decodes, and percents turns amounts per kind into whole percentages that add to
 * 100. HELP is built once from an intro plus each kind's label and rule, in enum order.
 */
package usagemonitor.core;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class WorkKinds {

    public enum Kind {
        BUILD("Building code", "Replies that edit or write files (Edit, Write, MultiEdit, NotebookEdit)."),
        TEST("Testing", "Shell runs of test commands (pytest, gradle test, npm test, go test, cargo test and the like), "
                + "and a reply with no tool call that reads a test run's output."),
        READ("Reading and research", "Read, Grep, Glob, file listings (ls, dir, find, cat and the like), web fetch and web search."),
        TALK("Planning and talk", "Replies with no tool call (thinking, plans, answers), and the to-do and plan tools."),
        OTHER("Other", "Everything else: git, installs, other shell commands, sub-agents and their work, and tools from add-ons.");

        public final String label;
        public final String rule;

        Kind(String label, String rule) {
            this.label = label;
            this.rule = rule;
        }

        /**
         * One bit per enum position: BUILD 1, TEST 2, READ 4, TALK 8, OTHER 16; reordering the
         * constants changes every bit.
         */
        public int bit() {
            return 1 << ordinal();
        }
    }

    /**
     * Matched exactly and case-sensitively; names not here, add-on tools among them, fall to OTHER
     * in of.
     */
    static final Map<String, Kind> TOOLS = Map.ofEntries(
            Map.entry("Edit", Kind.BUILD),
            Map.entry("Write", Kind.BUILD),
            Map.entry("MultiEdit", Kind.BUILD),
            Map.entry("NotebookEdit", Kind.BUILD),
            Map.entry("Read", Kind.READ),
            Map.entry("Grep", Kind.READ),
            Map.entry("Glob", Kind.READ),
            Map.entry("LS", Kind.READ),
            Map.entry("NotebookRead", Kind.READ),
            Map.entry("WebFetch", Kind.READ),
            Map.entry("WebSearch", Kind.READ),
            Map.entry("TodoWrite", Kind.TALK),
            Map.entry("EnterPlanMode", Kind.TALK),
            Map.entry("ExitPlanMode", Kind.TALK),
            Map.entry("AskUserQuestion", Kind.TALK));

    /**
     * Tools judged by their command text rather than their name.
     */
    static final List<String> SHELLS = List.of("Bash", "PowerShell");

    /**
     * Case-insensitive. A test word counts only when bounded on the left by start, whitespace,
     * slash, backslash, quote or open parenthesis and on the right by whitespace, quote, close
     * parenthesis or end, so npx pytest matches but latest or testing does not; test: plus word,
     * colon or dash characters covers script names such as test:unit.
     */
    static final Pattern TEST_COMMAND = Pattern.compile(
            "(?i)(^|[\\s/\\\\\"'(])(pytest|jest|vitest|mocha|rspec|phpunit|ctest|tox|nose2"
                    + "|unittest|test|tests|test:[\\w:-]+)([\\s\"')]|$)");
    /**
     * Commands that only look at things, in lower case; the command word is lower-cased before the
     * check, so PowerShell cmdlets match in any case.
     */
    static final List<String> LOOKING = List.of(
            "ls", "dir", "find", "cat", "head", "tail", "less", "more", "grep", "rg", "wc", "tree", "type",
            "stat", "file", "du", "pwd", "get-childitem", "get-content", "select-string", "get-item",
            "test-path", "measure-object", "od", "xxd", "jq", "curl");
    /**
     * Commands whose arguments may mention tests without running them, such as git commit -m 'fix
     * test'; the test pattern is not tried on them.
     */
    static final List<String> NOT_TESTS = List.of(
            "git", "echo", "printf", "write-output", "write-host", "mkdir", "rm", "cp", "mv", "touch",
            "del", "remove-item", "copy-item", "move-item", "new-item");
    /**
     * Splits on &&, ||, ;, a single pipe or a newline; the two-character operators come first so
     * || splits once instead of leaving an empty piece.
     */
    private static final Pattern PARTS = Pattern.compile("&&|\\|\\||[;|\\n]");

    public static final String HELP;

    static {
        var help = new StringBuilder(
                "Where the tokens went: each reply from the model is counted under the kind of work its tool calls do. "
                        + "A reply that calls tools of several kinds is split evenly between them. Shares are of weighted "
                        + "tokens, the same weighting the estimates use.");
        for (var kind : Kind.values()) help.append("\n").append(kind.label).append(": ").append(kind.rule);
        HELP = help.toString();
    }

    private WorkKinds() {
    }

    public static Kind of(String tool, String command) {
        if (tool == null) return Kind.OTHER;
        if (SHELLS.contains(tool)) return shell(command);
        return TOOLS.getOrDefault(tool, Kind.OTHER);
    }

    // A command line is reading only if every part of it (cd aside) only looks at things.
    static Kind shell(String command) {
        if (command == null || command.isBlank()) return Kind.OTHER;
        boolean allLook = true;
        boolean any = false;
        for (var segment : PARTS.split(command)) {
            var words = segment.trim().split("\\s+");
            int i = 0;
            // Skips empty words, sudo and VAR=value assignments, but not options such as --x=1, to
            // reach the command word.
            while (i < words.length && (words[i].isEmpty() || words[i].equals("sudo")
                    || words[i].contains("=") && !words[i].startsWith("-"))) i++;
            // A folder change neither counts as a segment nor stops the line being reading.
            if (i < words.length && (words[i].equals("cd") || words[i].equalsIgnoreCase("set-location"))) {
                continue;
            }
            // A segment of only skipped words counts for nothing.
            if (i >= words.length) continue;
            any = true;
            // Lower-case and last path part, so /usr/bin/cat and C:\tools\cat both give cat.
            String base = words[i].toLowerCase(java.util.Locale.ROOT);
            base = base.replace("\\", "/");
            base = base.substring(base.lastIndexOf('/') + 1);
            var rest = String.join(" ", java.util.Arrays.copyOfRange(words, i, words.length));
            // sed counts as looking only with -n in its arguments, as in sed -n 1,20p file.
            boolean looking = LOOKING.contains(base) || base.equals("sed") && rest.contains(" -n");
            if (looking) {
                continue;
            }
            allLook = false;
            // test -f or [ -d checks a condition rather than running tests, yet still stops the
            // line being reading.
            if ((base.equals("test") || base.equals("[")) && words.length > i + 1 && words[i + 1].startsWith("-")) {
                continue;
            }
            if (NOT_TESTS.contains(base)) continue;
            // One matching segment makes the whole line TEST, e.g. cd app && pytest -q or npm
            // test.
            if (TEST_COMMAND.matcher(rest).find()) return Kind.TEST;
        }
        // READ needs at least one counted segment with all of them looking: ls | grep foo is READ,
        // cd src alone is OTHER, and ls && git status is OTHER.
        return any && allLook ? Kind.READ : Kind.OTHER;
    }

    /**
     * Kinds whose bits are set, in enum order; bits past the five kinds are ignored.
     */
    public static List<Kind> kinds(int bits) {
        var kinds = new java.util.ArrayList<Kind>();
        for (var kind : Kind.values()) if ((bits & kind.bit()) != 0) kinds.add(kind);
        return kinds;
    }

    /**
     * Largest remainder: negatives count as 0, each share is floored, and the points still missing
     * from 100 go one each to the largest fractions, ties to the lower index. E.g. [1, 1, 1] gives
     * 33.33 each, the floors sum to 99, and the result is [34, 33, 33]. An empty array or all
     * zeros give all zeros.
     */
    public static int[] percents(double[] amounts) {
        double total = 0;
        for (double a : amounts) total += Math.max(0, a);
        var pct = new int[amounts.length];
        if (total <= 0) return pct;
        var remainder = new double[amounts.length];
        int used = 0;
        for (int i = 0; i < amounts.length; i++) {
            double exact = Math.max(0, amounts[i]) * 100 / total;
            pct[i] = (int) Math.floor(exact);
            remainder[i] = exact - pct[i];
            used += pct[i];
        }
        for (; used < 100; used++) {
            int best = 0;
            for (int i = 1; i < remainder.length; i++) if (remainder[i] > remainder[best]) best = i;
            pct[best]++;
            remainder[best] = -1;
        }
        return pct;
    }
}
