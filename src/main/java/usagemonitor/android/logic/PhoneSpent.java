/*
 * Turns token breakdowns into ready-to-draw card records, each with one spoken string. Each
 * builder walks its rows once, making bars scaled against the largest row and appending the same
 * figures to a StringBuilder that SpentWords.spoken finishes, so the spoken order follows the
 * visual order. Session cards and drill-downs read a SessionDetail. History periods and expanded
 * history blocks both go through the private spent(), which adds account, model and project
 * sections via section() and bars(), all writing into that one builder. Tool rows take colors by
 * cycling a palette, while no-tool and catch-all rows get fixed colors; the class holds no state.
 */
package usagemonitor.android.logic;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

import usagemonitor.core.ContextFill;
import usagemonitor.core.DrillBars;
import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.payload.HistoryMore;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.HistorySlot;
import usagemonitor.core.payload.SessionDetail;
import usagemonitor.core.text.HistorySlotWords;
import usagemonitor.core.text.HistorySpentWords;
import usagemonitor.core.text.HistoryView;
import usagemonitor.core.text.SpentWords;

/**
 * Builds the "where its tokens went" cards and their spoken text: a session's breakdown,
 * one tool's drill-down, a history period's breakdown, and an expanded history block.
 */
public final class PhoneSpent {

    /** One bar of the breakdown ({@code dim} marks the catch-all rows). */
    public record Bar(String name, String pct, String tokens, float frac, int color, boolean dim) {}

    /** One colored part of a split (by-kind line, a drill's kinds row). */
    public record Part(String label, float frac, int color) {}

    /** A finished spent-card. */
    public record Card(String head, String total, List<Bar> bars, String other, List<Part> kinds,
            String foot, String spoken) {}

    /** One cell of a tool's usage over time. */
    public record HourBar(long start, long tokens, float frac, String label, String said) {}

    /** A finished drill-down card: what this tool is, its kinds, and its usage over time. */
    public record Drill(String line, List<Part> kinds, String head, List<HourBar> bars,
            String first, String last, String spoken) {}

    /** A finished secondary breakdown, such as by account, model, or project. */
    public record Section(String head, List<Bar> bars) {}

    /** A history card with optional account, model, and project ledgers. */
    public record HistoryCard(Card card, List<Section> more) {}

    /** A single slot's session row. */
    public record SessionRow(String name, String tokens, float frac, int color, boolean dim,
            int account, int label, String said) {}

    /** A finished per-block card (history's expanded block). */
    public record SlotCard(String date, String total, List<String> lines, List<SessionRow> sessions,
            HistoryCard spent, String spoken) {}

    /** Tool rows' colors, cycled in order; Talk and Other have fixed ones. */
    public static final int[] TOOL_COLORS = {
            0xFFB47AF5, 0xFFF2558F, 0xFFFF8A1F, 0xFF2ED8C3, 0xFFF5C542, 0xFF3A9BF5, 0xFF68D86A, 0xFFD9A0F5
    };
    /**
     * Fixed color for the "Talk (no tool)" row, so it never uses up a palette slot.
     */
    public static final int TALK = 0xFF8A97AA;   // work with no tool
    /**
     * Fixed color for catch-all rows, which are also the ones drawn dim.
     */
    public static final int REST = 0xFF4F5560;   // catch-all rows
    /**
     * Indexed by each kind's position in SpentWords.kinds, so the first kind always gets the first
     * color.
     */
    public static final int[] KIND_COLORS = { 0xFFB47AF5, 0xFF3A9BF5, 0xFF2ED8C3, 0xFFFF8A1F };
    public static final int TRACK = 0xFF1A1F2B;

    /**
     * All members are static, so the class is never instantiated.
     */
    private PhoneSpent() {}

    /** The card for a session's breakdown, or null when there is none or it has no total yet. */
    public static Card card(SessionDetail d, long now) {
        // A zero or negative total gives no card at all. That guard also keeps the by-kind
        // division further down from dividing by zero.
        if (d == null || d.spent == null || d.spent.total() <= 0) return null;
        TokenBreakdown sp = d.spent;
        // A session with no start time passes 0 to allKept instead of null.
        String total = SpentWords.totalShort(sp, SpentWords.allKept(d.started == null ? 0 : d.started, now));
        // The maximum starts at 1, so bar fractions never divide by zero even when every row is 0.
        // For rows of 600, 300 and 100, the fractions come out as 1.0, 0.5 and about 0.167.
        long max = 1;
        for (TokenBreakdown.Row r : sp.rows()) max = Math.max(max, r.tokens());
        StringBuilder so = new StringBuilder("Where its tokens went: " + total + ". " + cap("BY TOOL") + ":");
        List<Bar> bars = new ArrayList<>();
        int ci = 0;
        for (TokenBreakdown.Row r : sp.rows()) {
            boolean talk = r.name().equals("Talk (no tool)");
            boolean rest = r.name().equals("Other");
            // ci advances only for real tool rows, so Talk and Other don't shift the palette. For
            // rows Bash, Talk, Read, Bash gets TOOL_COLORS[0] and Read gets TOOL_COLORS[1].
            int color = talk ? TALK : rest ? REST : TOOL_COLORS[ci++ % TOOL_COLORS.length];
            Bar b = new Bar(r.name(), SpentWords.pct(r.tokens(), sp), ContextFill.tokens(r.tokens()),
                    (float) r.tokens() / max, color, rest);
            bars.add(b);
            so.append(' ').append(b.name()).append(' ').append(b.pct()).append(", ")
              .append(b.tokens()).append('.');
        }
        String other = SpentWords.other(sp);
        // The catch-all sentence is spoken only when SpentWords.other returns text.
        if (other != null) so.append(' ').append(other).append('.');
        List<Part> kinds = new ArrayList<>();
        List<SpentWords.Part> ks = SpentWords.kinds(sp);
        so.append(' ').append(cap("BY KIND")).append(':');
        for (int i = 0; i < ks.size(); i++) {
            SpentWords.Part k = ks.get(i);
            // The divisor is safe because the guard at the top rejected totals of 0 or less.
            kinds.add(new Part(k.label(), (float) k.tokens() / sp.total(), KIND_COLORS[i]));
            so.append(i == 0 ? " " : ", ").append(k.label());
        }
        // The footer goes into the spoken text as well as the card's foot, so both carry the same
        // wording.
        so.append(". ").append("From your local Claude Code files. Tool and server names only, as you named them.");
        return new Card("WHERE ITS TOKENS WENT", total, bars, other, kinds,
                "From your local Claude Code files. Tool and server names only, as you named them.",
                SpentWords.spoken(so.toString()));
    }

    /** Whether a session has a per-tool breakdown to open (detail resolved, drills retained). */
    public static boolean opens(SessionDetail d) {
        // Drill-downs need more than a resolved breakdown: its drill data must also have been
        // kept.
        return d != null && d.spent != null && d.spent.hasDrills();
    }

    /** The drill-down card for one named tool, or null when there is nothing on it to show. */
    public static Drill drill(SessionDetail d, String name, ZoneId zone) {
        if (!opens(d)) return null;
        TokenBreakdown.Drill sp = d.spent.drill(name);
        // An unknown tool name comes back as the NONE sentinel, and that yields no card.
        if (sp.equals(TokenBreakdown.Drill.NONE)) return null;
        String line = SpentWords.toolLine(name);
        StringBuilder so = new StringBuilder(name + ":");
        // toolLine may be null, in which case the spoken text goes straight from the name to the
        // kinds.
        if (line != null) so.append(' ').append(line);
        List<Part> kinds = new ArrayList<>();
        List<SpentWords.Part> ks = SpentWords.kinds(sp);
        // The total is floored at 1 so a zero-token drill still produces fractions, all of them 0.
        long kmax = Math.max(1, sp.total());
        for (int i = 0; i < ks.size(); i++) {
            SpentWords.Part k = ks.get(i);
            kinds.add(new Part(k.label(), (float) k.tokens() / kmax, KIND_COLORS[i]));
            so.append(i == 0 ? " " : ", ").append(k.label());
        }
        so.append('.');
        // The timeline: hourly cells, or daily ones when the usage calls for it.
        boolean byDay = DrillBars.byDay(sp.byHour());
        List<DrillBars.Bar> raw = DrillBars.bars(sp.byHour(), zone);
        // The same floor-of-1 scaling as the session bars: the largest cell reads 1.0.
        long max = 1;
        for (DrillBars.Bar b : raw) max = Math.max(max, b.tokens());
        List<HourBar> bars = new ArrayList<>();
        for (DrillBars.Bar h : raw) {
            String label = DrillBars.label(h.start(), byDay, zone);
            String said = label + ": " + ContextFill.tokens(h.tokens()) + " tokens";
            bars.add(new HourBar(h.start(), h.tokens(), (float) h.tokens() / max, label, said));
            so.append(' ').append(said).append('.');
        }
        // The head, first and last labels are null when there are no cells. With exactly one cell
        // only first is set, so the single cell doesn't show the same label twice.
        String head = bars.isEmpty() ? null : byDay ? "BY DAY" : "BY HOUR";
        String first = bars.isEmpty() ? null : DrillBars.label(bars.get(0).start(), byDay, zone);
        String last = bars.size() < 2 ? null
                : DrillBars.label(bars.get(bars.size() - 1).start(), byDay, zone);
        return new Drill(line, kinds, head, bars, first, last, SpentWords.spoken(so.toString()));
    }

    /** The spent breakdown for a history period: the whole household, or one {@code account}. */
    public static HistoryCard history(HistoryNumbers numbers, HistoryView.Range range, int account,
                                      List<String> labels, IntUnaryOperator dot) {
        // A negative account means the whole household. A null breakdown from HistoryView means
        // nothing to show.
        HistoryMore.Breakdown spent = HistoryView.spent(numbers, range, account);
        if (spent == null) return null;
        // The total line reads as the period span, then " · ", then the short total.
        // Period.valueOf depends on Range and Period sharing constant names. The per-account
        // ledger is added only for the household view, and only when there is more than one
        // account.
        return spent(spent,
                "WHERE THE TOKENS WENT",
                HistorySpentWords.span(HistoryMore.Period.valueOf(range.name()))
                        + " · " + SpentWords.totalShort(spent.tokens(), true),
                account < 0 && numbers.accounts.size() > 1
                        ? HistoryView.accountShares(numbers, range, labels) : List.of(),
                labels, dot);
    }

    /** A by-tool/kind card followed by account, model, and project ledgers when present. */
    private static HistoryCard spent(HistoryMore.Breakdown spent, String title, String total,
                                     List<HistoryView.Share> accounts, List<String> labels,
                                     IntUnaryOperator dot) {
        // Shared by history() and slot(): it builds the by-tool bars, the catch-all line, the kind
        // split, and the optional sections, in that same order in the spoken text.
        TokenBreakdown sp = spent.tokens();
        StringBuilder so = new StringBuilder(cap(title) + ": " + total + ".");
        List<HistoryView.Share> tools = HistoryView.toolShares(spent);
        // Colors are worked out ahead of time because bars() takes them as an array parallel to
        // tools. Unlike card(), the catch-all test here goes through rest(), which also covers
        // "Not split by tool".
        int[] colors = new int[tools.size()];
        int ci = 0;
        for (int i = 0; i < tools.size(); i++) {
            String name = tools.get(i).name();
            colors[i] = name.equals("Talk (no tool)") ? TALK
                    : rest(name) ? REST : TOOL_COLORS[ci++ % TOOL_COLORS.length];
        }
        List<Bar> bars = bars(tools, colors, "BY TOOL", so);
        String other = SpentWords.other(sp);
        if (other != null) so.append(' ').append(other).append('.');
        List<Part> kinds = new ArrayList<>();
        List<SpentWords.Part> ks = SpentWords.kinds(sp);
        so.append(' ').append(cap("BY KIND")).append(':');
        for (int i = 0; i < ks.size(); i++) {
            SpentWords.Part k = ks.get(i);
            // History totals can be zero here, since there is no guard earlier, so each kind's
            // fraction falls back to 0.
            kinds.add(new Part(k.label(), sp.total() <= 0 ? 0 : (float) k.tokens() / sp.total(), KIND_COLORS[i]));
            so.append(i == 0 ? " " : ", ").append(k.label());
        }
        so.append('.');
        List<Section> more = new ArrayList<>();
        if (!accounts.isEmpty()) {
            int[] c = new int[accounts.size()];
            for (int i = 0; i < c.length; i++)
                c[i] = dot.applyAsInt(Math.max(0, labels.indexOf(accounts.get(i).name())));
            section(more, "BY ACCOUNT", accounts, c, so);
        }
        // The model and project sections use the cycled palette. Each is left out when its share
        // list is empty.
        section(more, "BY MODEL", HistoryView.nameShares(spent.models()), so);
        section(more, "BY PROJECT", HistoryView.nameShares(spent.projects()), so);
        so.append(' ').append("From your local Claude Code files. Tool and server names only, as you named them.");
        // The sections are copied into an unmodifiable list before they go into the card.
        return new HistoryCard(new Card(title, total, bars, other, kinds,
                "From your local Claude Code files. Tool and server names only, as you named them.",
                SpentWords.spoken(so.toString())),
                List.copyOf(more));
    }

    /** The card for one expanded HISTORY block: the slot's read, then its sessions. */
    public static SlotCard slot(HistorySlot slot, String date, String percent, String reset,
                                List<Integer> allots, List<String> labels, IntUnaryOperator dot,
                                List<SlotSheets.Listed> listed) {
        // The header total is a plain count of slot.total(), while the session rows below use
        // slot.sessionBar for their bar lengths.
        String total = ContextFill.tokens(slot.total()) + " tokens";
        List<String> lines = new ArrayList<>();
        if (percent != null) lines.add(percent);
        // Stops at whichever is shorter, the weekPct list or the allots list. A null week value
        // means that account has no reading, so no line is added for it.
        for (int i = 0; i < slot.weekPct().size() && i < allots.size(); i++) {
            Double end = slot.weekPct().get(i);
            if (end == null) continue;
            // allots maps a position in the slot to an index into labels. When no label exists it
            // falls back to a one-based name: index 2 with two labels gives "Account 3".
            String who = allots.get(i) < labels.size() ? labels.get(allots.get(i)) : "Account " + (allots.get(i) + 1);
            // The account prefix appears only when the slot covers more than one account.
            lines.add((allots.size() > 1 ? who + " · " : "")
                    + HistorySlotWords.ofWeek(end));
        }
        if (reset != null) lines.add(reset);
        StringBuilder so = new StringBuilder((date == null ? "" : date + ". ") + total + ".");
        for (String l : lines) so.append(' ').append(HistorySlotWords.said(l)).append('.');
        List<SessionRow> sessions = new ArrayList<>();
        int ci = 0;
        // The weighted-tokens note is spoken only when there are sessions to list.
        if (!slot.sessions().isEmpty())
            so.append(' ').append(cap("TOP SESSIONS")).append(": ")
              .append("Session rows use weighted tokens, Stintmon's estimate. The total is a plain count.");
        for (HistorySlot.Session s : slot.sessions()) {
            // A session with a null name is treated the same as "Other": shown as "Other", dim, in
            // the rest color, and with no sheet label.
            boolean other = s.name() == null || s.name().equals("Other");
            String name = other ? "Other" : s.name();
            // The label is -1 for catch-all rows and for sessions whose account index is past the
            // end of allots. Otherwise it comes from SlotSheets for that account's label index and
            // the session name.
            int sessionLabel = other || s.account() >= allots.size() ? -1
                    : SlotSheets.label(listed, allots.get(s.account()), s.name());
            String tokens = ContextFill.tokens(s.tokens());
            String said = HistorySlotWords.sessionSaid(name, tokens, sessionLabel >= 0);
            sessions.add(new SessionRow(name, tokens, (float) slot.sessionBar(s),
                    other ? REST : TOOL_COLORS[ci++ % TOOL_COLORS.length], other,
                    s.account() < allots.size() ? allots.get(s.account()) : -1, sessionLabel, said));
            so.append(' ').append(said);
        }
        // The slot's nested spent card gets an account ledger only when the slot spans more than
        // one account. Its spoken text is separate from the slot's own.
        List<HistoryView.Share> accounts = allots.size() > 1 ? HistoryView.slotAccounts(slot, allots, labels) : List.of();
        return new SlotCard(date, total, List.copyOf(lines), List.copyOf(sessions),
                spent(slot.spent(), "WHERE ITS TOKENS WENT",
                        SpentWords.totalShort(slot.spent().tokens(), true), accounts, labels, dot),
                SpentWords.spoken(so.toString()));
    }

    /** Catch-all rows, drawn dim in the rest color. */
    private static boolean rest(String name) {
        // These are the names that count as catch-all rows. They are dimmed and drawn in the rest
        // color wherever bars() or section() build rows.
        return name.equals("Other") || name.equals("Not split by tool")
                || name.equals("Other");
    }

    /**
     * Colors are taken by plain position, so catch-all rows still use up a palette index here,
     * unlike in card() and spent().
     */
    private static void section(List<Section> out, String head, List<HistoryView.Share> shares,
                                StringBuilder so) {
        int[] colors = new int[shares.size()];
        for (int i = 0; i < colors.length; i++)
            colors[i] = rest(shares.get(i).name()) ? REST : TOOL_COLORS[i % TOOL_COLORS.length];
        section(out, head, shares, colors, so);
    }

    private static void section(List<Section> out, String head, List<HistoryView.Share> shares, int[] colors,
                                StringBuilder so) {
        // An empty share list adds neither a section nor any spoken text.
        if (!shares.isEmpty()) out.add(new Section(head, bars(shares, colors, head, so)));
    }

    /**
     * Builds one bar per share, scaled so the largest share is 1.0, with percent text from
     * HistoryView.pctText. It also speaks the heading and each row into the shared builder.
     */
    private static List<Bar> bars(List<HistoryView.Share> ss, int[] colors, String label, StringBuilder so) {
        long max = 1;
        for (HistoryView.Share s : ss) max = Math.max(max, s.amount());
        so.append(' ').append(cap(label)).append(':');
        List<Bar> out = new ArrayList<>();
        for (int i = 0; i < ss.size(); i++) {
            HistoryView.Share s = ss.get(i);
            Bar b = new Bar(s.name(), HistoryView.pctText(ss, i), ContextFill.tokens(s.amount()),
                    (float) s.amount() / max, colors[i], rest(s.name()));
            out.add(b);
            so.append(' ').append(b.name()).append(' ').append(b.pct()).append(", ")
              .append(b.tokens()).append('.');
        }
        return out;
    }

    /**
     * Turns an all-caps heading into sentence case for speech, so "BY TOOL" becomes "By tool". It
     * expects a non-empty string.
     */
    private static String cap(String u) {
        String l = u.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(l.charAt(0)) + l.substring(1);
    }
}
