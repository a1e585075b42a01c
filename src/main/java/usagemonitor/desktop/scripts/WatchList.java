package usagemonitor.desktop.scripts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The automation watch list: the entries the user watches, one per line.
 *
 * The grammar:
 *
 *   task: <exact task name or \Folder\Name>  (Windows Task Scheduler)
 *   script: <substring>   (matches any running program whose command line
 *                          contains the text, e.g. a script path)
 *   folder: <path>        (matches a program whose command line contains
 *                          that path)
 *   ...optionally followed by " (note)". Blank lines and lines starting
 *   with # are ignored. Values and notes are capped at 200 characters, the
 *   list at 60 entries; a line over a limit, or one the parser does not
 *   understand, is reported in {@code problems}.
 */
public final class WatchList {

    /** What kind of thing an entry watches. */
    public enum Kind {
        TASK("task"), SCRIPT("script"), FOLDER("folder");

        /** The word the list file uses for this kind. */
        public final String word;

        Kind(String word) { this.word = word; }
    }

    /** One watched entry: its kind, the value to match, and an optional note. */
    public record Entry(Kind kind, String value, String note) {}

    public static final int MAX_ENTRIES = 60;
    public static final int MAX_VALUE = 200;

    /** The entries that parsed. */
    public final List<Entry> entries;

    /** One human-readable note per line the parser had to skip or cap. */
    public final List<String> problems;

    /** The empty list. */
    public static final WatchList EMPTY = new WatchList(List.of(), List.of());

    private WatchList(List<Entry> entries, List<String> problems) {
        this.entries = List.copyOf(entries);
        this.problems = List.copyOf(problems);
    }

    /**
     * Read a list file. A line the grammar does not understand is skipped
     * and named in {@code problems}, so one typo never loses the rest of
     * the list.
     */
    public static WatchList parse(String content) {
        List<Entry> entries = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        // Every byte order mark is removed, not just a leading one. Lines split on CRLF, LF or a
        // lone CR, so the line numbers in problems match any editor. The -1 limit keeps trailing
        // empty lines, which are then skipped as blank.
        String[] lines = content.replace("\ufeff", "").split("\r?\n|\r", -1);
        for (int i = 0; i < lines.length; i++) {
            String text = lines[i].strip();
            String at = "line " + (i + 1) + ": ";
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            int colon = text.indexOf(':');
            // Only the first colon ends the kind word, so later colons stay in the value, as in
            // "folder: C:\Tools". A line with no colon gets a null kind and is reported.
            Kind kind = colon < 0 ? null : kind(text.substring(0, colon).strip());
            if (kind == null) {
                problems.add(at + "must start with task:, script: or folder:");
                continue;
            }
            String value = text.substring(colon + 1).strip();
            String note = "";
            if (value.endsWith(")")) {
                // Long task names can contain " (", so only the LAST opening
                // bracket before a closing one separates the note.
                int open = value.lastIndexOf(" (");
                // The value was stripped, so open is -1 or at least 1. "task: Backup (daily)
                // (mine)" gives value "Backup (daily)" and note "mine".
                if (open > 0) {
                    // open + 2 skips the " (" and length - 1 drops the closing ")".
                    note = value.substring(open + 2, value.length() - 1).strip();
                    value = value.substring(0, open).strip();
                }
            }
            // Checks run in this order, so a line that is empty, too long or has a control
            // character is reported even after the cap is reached. Such lines never count toward
            // the cap.
            if (value.isEmpty()) {
                problems.add(at + "nothing after " + kind.word + ":");
            } else if (value.length() > MAX_VALUE || note.length() > MAX_VALUE) {
                problems.add(at + "longer than " + MAX_VALUE + " characters");
            } else if (hasControl(value) || hasControl(note)) {
                problems.add(at + "has a control character");
            } else if (entries.size() >= MAX_ENTRIES) {
                problems.add(at + "more than " + MAX_ENTRIES + " entries; the rest are skipped");
                break;
            } else if (listed(entries, kind, value)) {
                problems.add(at + "listed twice");
            } else {
                entries.add(new Entry(kind, value, note));
            }
        }
        return new WatchList(entries, problems);
    }

    /**
     * Whether this kind+value is already on the list, ignoring case, so two
     * spellings of one name do not show up as two rows.
     */
    private static boolean listed(List<Entry> entries, Kind kind, String value) {
        return entries.stream().anyMatch(entry ->
                entry.kind() == kind && entry.value().equalsIgnoreCase(value));
    }

    private static Kind kind(String word) {
        for (Kind kind : Kind.values()) {
            // The ROOT locale keeps "TASK" or "Script" matching whatever the default locale is.
            if (kind.word.equals(word.toLowerCase(java.util.Locale.ROOT))) {
                return kind;
            }
        }
        return null;
    }

    /** Whether the text has a control character (below 0x20, or DEL). */
    private static boolean hasControl(String text) {
        // Tabs count too. Values are later joined with newlines into environment variables, so a
        // control character must never reach them.
        return text.chars().anyMatch(c -> c < 0x20 || c == 0x7f);
    }
}
