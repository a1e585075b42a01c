package usagemonitor.desktop.setup;

import java.util.ArrayList;
import java.util.List;

/**
 * A small unified text diff: the old text and the new text shown as +/- lines around the single
 * changed region, with a few unchanged lines of context.
 */
public final class TextDiff {

  /** Unchanged context lines kept around each edited region. */
  public static final int CONTEXT = 3;

  private TextDiff() {}

  /**
   * A unified diff from {@code oldText} to {@code newText} under the label {@code label}, or "" when
   * the two are identical. A null {@code oldText} means this write creates the file (it was absent).
   */
  public static String unified(String oldText, String newText, String label) {
    // A null old text diffs as empty, so a newly created file shows every line as added.
    String before = oldText == null ? "" : oldText;
    if (before.equals(newText)) {
      return "";
    }
    // Texts that differ only in CRLF against LF, or only in a final newline, split into equal
    // lists, so the hunk then holds context lines only.
    List<String> oldLines = lines(before);
    List<String> newLines = lines(newText);

    int prefix = 0;
    while (prefix < oldLines.size()
        && prefix < newLines.size()
        && oldLines.get(prefix).equals(newLines.get(prefix))) {
      prefix++;
    }
    // Capped by what the prefix left so the two never claim the same line: old "a","a" against new
    // "a" gives prefix 1, suffix 0.
    int suffix = 0;
    while (suffix < oldLines.size() - prefix
        && suffix < newLines.size() - prefix
        && oldLines.get(oldLines.size() - 1 - suffix).equals(newLines.get(newLines.size() - 1 - suffix))) {
      suffix++;
    }

    // Both sides start at the same line because the prefix is common to both.
    int oldFrom = Math.max(0, prefix - CONTEXT);
    int oldTo = Math.min(oldLines.size(), oldLines.size() - suffix + CONTEXT);
    int newFrom = Math.max(0, prefix - CONTEXT);
    int newTo = Math.min(newLines.size(), newLines.size() - suffix + CONTEXT);

    StringBuilder diff = new StringBuilder();
    diff.append("--- ").append(oldText == null ? "(no file)" : label + " (now)").append('\n');
    diff.append("+++ ").append(label).append(" (after)").append('\n');
    diff.append("@@ -")
        .append(range(oldFrom, oldTo - oldFrom))
        .append(" +")
        .append(range(newFrom, newTo - newFrom))
        .append(" @@")
        .append('\n');
    for (int i = oldFrom; i < prefix; i++) {
      diff.append(' ').append(oldLines.get(i)).append('\n');
    }
    for (int i = prefix; i < oldLines.size() - suffix; i++) {
      diff.append('-').append(oldLines.get(i)).append('\n');
    }
    for (int i = prefix; i < newLines.size() - suffix; i++) {
      diff.append('+').append(newLines.get(i)).append('\n');
    }
    // Trailing context is read from the old lines, which equal the new ones past the start of the
    // suffix.
    for (int i = oldLines.size() - suffix; i < oldTo; i++) {
      diff.append(' ').append(oldLines.get(i)).append('\n');
    }
    return diff.toString();
  }

  /** A unified-diff hunk range: 1-based start, and a zero count printed with the empty start. */
  private static String range(int start0, int count) {
    // An empty range names the line before it: range(0, 0) is "0,0", and range(2, 3) is "3,3".
    return count == 0 ? (start0) + ",0" : (start0 + 1) + "," + count;
  }

  /** The text split into lines, dropping a carriage return so CRLF files compare line by line. */
  static List<String> lines(String text) {
    List<String> out = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        // The i > start test keeps an empty line from reading the previous line's last character,
        // or index -1.
        int end = i > start && text.charAt(i - 1) == '\r' ? i - 1 : i;
        out.add(text.substring(start, end));
        start = i + 1;
      }
    }
    // A final newline adds no empty last line, so "a\nb" and "a\nb\n" both give two lines.
    if (start < text.length()) {
      out.add(text.substring(start));
    }
    return out;
  }
}
