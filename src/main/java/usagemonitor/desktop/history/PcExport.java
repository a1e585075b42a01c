package usagemonitor.desktop.history;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import usagemonitor.android.logic.HistoryCsv;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.text.HistoryExport;
import usagemonitor.desktop.link.PayloadBuilder;
import usagemonitor.desktop.model.AccountView;

/// The PC's helpers for history export and its preview: which numbers may be
/// exported, the account aliases, the file text, the preview and the file name.
public final class PcExport {
    /// Whether export exists at all.
    public static final boolean ON = true;

    /**
     * Only static helpers; no instances.
     */
    private PcExport() {
    }

    /// The numbers the export is written from.
    ///
    /// @param numbers the stored numbers, possibly `null`
    /// @param shown   how many accounts are shown
    /// @return `null` when there are no numbers or they cover fewer accounts
    ///         than are shown
    public static HistoryNumbers numbers(HistoryNumbers numbers, int shown,
                                         PayloadBuilder.Details detail) {
        // `null` when the numbers cover fewer accounts than are shown.
        if (numbers == null || numbers.accounts.size() < shown) return null;
        return PayloadBuilder.history(numbers, shown, detail, false);
    }

    /// One name per account: its assigned alias, or "Account n" by position.
    ///
    /// @return one name per account, in the list's order
    public static List<String> aliases(List<AccountView> accounts, Map<String, String> assigned) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < accounts.size(); i++) {
            String alias = assigned.get(accounts.get(i).accountId);
            // Positions count every account, aliased or not, so an unaliased third account is
            // "Account 3".
            result.add(alias != null ? alias : "Account " + (i + 1));
        }
        return result;
    }

    /// The export file's text.
    ///
    /// @param numbers the numbers to export
    /// @param aliases one name per account
    /// @param choice  what to export
    /// @param zone    the zone for day arithmetic
    /// @param nowMs   this moment
    /// @return the file's text, ready to be written
    public static String file(HistoryNumbers numbers, List<String> aliases,
                              HistoryExport.Choice choice, ZoneId zone, long nowMs) {
        return HistoryExport.of(numbers, aliases, choice, zone, nowMs, true);
    }

    /// The export dialog's preview: the first ten rows, one line each.
    ///
    /// @param numbers the numbers the file would be written from
    /// @param aliases as in `file`
    /// @param choice  as in `file`
    /// @param zone    as in `file`
    /// @return the preview lines joined by newlines
    public static String preview(HistoryNumbers numbers, List<String> aliases,
                                 HistoryExport.Choice choice, ZoneId zone) {
        StringBuilder preview = new StringBuilder();
        // At most 10 rows.
        for (List<String> row : HistoryExport.preview(numbers, aliases, choice, zone, 10)) {
            // Newlines go only between lines, with none at the end.
            preview.append(preview.length() == 0 ? "" : "\n").append(HistoryCsv.previewLine(row));
        }
        return preview.toString();
    }

    /// Every day from the numbers' first day to their last, oldest first.
    ///
    /// @param numbers the stored numbers
    /// @param zone    the zone for day arithmetic
    /// @return the days in order
    public static List<LocalDate> days(HistoryNumbers numbers, ZoneId zone) {
        List<LocalDate> result = new ArrayList<>();
        // Both ends are included; when the first day is after the last, the list is empty.
        for (LocalDate day = HistoryExport.firstDay(numbers, zone);
             !day.isAfter(HistoryExport.lastDay(numbers, zone)); day = day.plusDays(1)) {
            result.add(day);
        }
        return result;
    }

    /// A name with the format's extension, unless it already ends with it.
    ///
    /// @param name   the file name
    /// @param format the chosen format
    /// @return the name with its extension
    public static String named(String name, HistoryExport.Format format) {
        // The name is lowercased only for the check, so "Report.CSV" stays as it is when the
        // extension is ".csv".
        return name.toLowerCase(Locale.ROOT).endsWith(format.extension)
                ? name : name + format.extension;
    }
}
