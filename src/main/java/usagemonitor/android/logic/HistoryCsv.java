package usagemonitor.android.logic;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.text.HistoryExport;
import usagemonitor.core.text.HistoryView;

/**
 * The whole history export as one CSV the user saves themselves. Pure: builds
 * the text, names the file, and words the warnings; it never touches a screen
 * or the network.
 *
 * <p>Each row carries its own "From Claude" / "Estimated" label.
 *
 * @see usagemonitor.core.text.HistoryExport for the shared cell escaping
 */
public final class HistoryCsv {

    /** Whether the export is offered. */
    public static final boolean ON = true;
    public static final String BUTTON = "Export CSV";
    public static final String NOTE = "Saves a file where you choose. "
            + "Stintmon doesn't receive it. Anyone you share it with can see "
            + "these numbers and your account names.";

    public static final long DEBUG_VERSION_CODE = 1;

    /** The export options sheet, every user-facing word on one screen. */
    public static final boolean OPTIONS = true;
    public static final String OPTIONS_TITLE = "Export history";
    public static final String OPTIONS_NOTE = NOTE;
    public static final String RANGE = "Range";
    public static final String GROUP = "Group by";
    public static final String ACCOUNTS = "Accounts";
    public static final String FORMAT = "Format";
    public static final String EXCEL = "Excel-friendly (UTF-8 with BOM)";
    public static final String FROM = "From";
    public static final String TO = "To";
    public static final String PREVIEW = "Preview";
    public static final String SAVE = "Save";
    public static final String SHARE = "Share";

    /** The file name the save picker suggests. */
    public static final String FILE_NAME = "stintmon-history.csv";
    public static final String TYPE = "text/csv";

    /**
     * Ten columns. Their order must match the argument order that row() writes, since rows carry
     * no names.
     */
    public static final String HEADER =
            "Account,Part,Step,Start,Name,Tokens,Weighted tokens,"
            + "Peak (% of 5-hour limit),Peak (% of weekly limit),Source";
    /**
     * The "Part" column takes one of these three values. Usage rows come from hours, days and
     * months, Breakdown rows from the named totals, and Windows rows from limit windows.
     */
    static final String USAGE = "Usage";
    static final String BREAKDOWN = "Breakdown";
    static final String WINDOWS = "Windows";

    private HistoryCsv() {}

    /** The whole history as CSV text with CRLF line ends: two note lines, the header, then the rows. */
    public static String of(HistoryNumbers numbers, List<String> aliases,
                            ZoneId zone) {
        // Each note line goes through the same cell escaping as the data, so it stays one field in
        // the first column. The blank line after the notes keeps them apart from the header.
        StringBuilder out = new StringBuilder();
        out.append(cell("Note: From Claude = values Claude Code reported; "
                + "Estimated = Stintmon's estimate. These are not official "
                + "figures. Stintmon is not affiliated with Anthropic."))
           .append("\r\n")
           .append(cell("Weighted tokens = Stintmon's estimate that adjusts "
                + "token counts by model. It is not a Claude or Anthropic "
                + "figure or bill."))
           .append("\r\n\r\n").append(HEADER).append("\r\n");
        // Aliases are matched to accounts by position. A missing or rejected alias falls back to
        // "Account n".
        for (int i = 0; i < numbers.accounts.size(); i++) {
            HistoryNumbers.Account acct = numbers.accounts.get(i);
            String alias = alias(aliases, i);
            for (int h = 0; h < acct.hours.size(); h++) {
                // h is an int but HOUR is a long, so the offset is computed in long. For example,
                // h = 3 adds 10,800,000 ms to hourStart.
                row(out, alias, USAGE, HistoryView.Range.HOUR.label,
                        time(numbers.hourStart + h * HOUR, zone), null,
                        acct.hours.get(h), null, null, null);
            }
            // Bounded by both lists. Days past the end of dayStarts have no start to print, so
            // they are dropped.
            for (int d = 0; d < acct.days.size() && d < numbers.dayStarts.size(); d++) {
                row(out, alias, USAGE, HistoryView.Range.DAY.label,
                        day(numbers.dayStarts.get(d), zone), null,
                        acct.days.get(d), null, null, null);
            }
            // Same rule as days: months without a matching entry in monthStarts are skipped.
            for (int m = 0; m < acct.months.size() && m < numbers.monthStarts.size(); m++) {
                row(out, alias, USAGE, HistoryView.Range.MONTH.label,
                        month(numbers.monthStarts.get(m), zone), null,
                        acct.months.get(m), null, null, null);
            }
            // Breakdown rows fill only the weighted column. Their tokens are null, so their Source
            // reads "Estimated".
            names(out, alias, HistoryView.By.MODEL.label, acct.models);
            names(out, alias, HistoryView.By.PROJECT.label, acct.projects);
            names(out, alias, HistoryView.By.SESSION.label, acct.sessions);
        }
        // Window rows follow all account rows. win.account() is an index into the same alias list.
        for (HistoryNumbers.Win win : numbers.windows) {
            // Only the exact kind "5h" lands in the 5-hour column. Every other kind is written as
            // weekly.
            boolean five = "5h".equals(win.kind());
            row(out, alias(aliases, win.account()), WINDOWS,
                    five ? "5-hour" : "Weekly",
                    time(win.start(), zone), null, null, null,
                    five ? Long.valueOf(win.peak()) : null, five ? null : Long.valueOf(win.peak()));
        }
        return out.toString();
    }

    private static void names(StringBuilder out, String alias, String step,
                              Map<String, Long> named) {
        for (Map.Entry<String, Long> e : named.entrySet()) {
            row(out, alias, BREAKDOWN, step, null, e.getKey(),
                    null, e.getValue(), null, null);
        }
    }

    /**
     * One CSV line in HEADER order, ending in CRLF. The Source label depends only on tokens: "From
     * Claude" when tokens is present, "Estimated" otherwise.
     */
    private static void row(StringBuilder out, String alias, String part, String step,
                            String start, String name, Long tokens,
                            Long weighted, Long fivePct, Long weeklyPct) {
        out.append(cell(alias)).append(',').append(cell(part)).append(',')
           .append(cell(step)).append(',').append(cell(start)).append(',')
           .append(cell(name)).append(',').append(number(tokens)).append(',')
           .append(number(weighted)).append(',')
           .append(number(fivePct)).append(',')
           .append(number(weeklyPct)).append(',')
           .append(tokens != null ? "From Claude" : "Estimated")
           .append("\r\n");
    }

    /** The preview header: the non-empty parts joined by a middle dot. */
    public static String previewLine(List<String> parts) {
        // The separator is two spaces, a middle dot and two spaces. Null and empty parts are
        // dropped first, so no separator is doubled or left dangling.
        return String.join("  \u00b7  ", parts.stream()
                .filter(p -> p != null && !p.isEmpty()).toList());
    }

    /** The preview text as it is read aloud: "<0.1%" spoken as plain words. */
    public static String previewSpoken(String text) {
        return text.replace("<0.1%", "less than 0.1%");
    }

    private static String number(Long value) {
        // A null value becomes an empty field, not "0", so an absent figure stays distinct from a
        // zero one.
        return value == null ? "" : cell(Long.toString(value));
    }

    private static String alias(List<String> aliases, int index) {
        // A missing index, a null, or a name that LinkPayload.isAlias rejects all become a 1-based
        // label: index 0 gives "Account 1".
        String a = index >= 0 && index < aliases.size() ? aliases.get(index) : null;
        return a != null && LinkPayload.isAlias(a) ? a
                : "Account " + (index + 1);
    }

    /** A day start as an ISO date in the chart zone. */
    static String day(long start, ZoneId zone) {
        return HistoryView.named(start, HistoryView.Range.DAY, zone)
                .toLocalDate().toString();
    }

    /** A month start as an ISO year-month in the chart zone. */
    static String month(long start, ZoneId zone) {
        return YearMonth.from(HistoryView.named(start, HistoryView.Range.MONTH, zone)).toString();
    }

    /** A moment as "yyyy-MM-dd HH:mm" in the chart zone. */
    static String time(long epochMs, ZoneId zone) {
        // HH is the 24-hour clock. The time is read in the given zone, not UTC.
        return TIME.format(Instant.ofEpochMilli(epochMs).atZone(zone));
    }

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long HOUR = 3_600_000L;

    /** One CSV field, escaped by the shared exporter. */
    public static String cell(String value) {
        return HistoryExport.cell(value);
    }
}
