package usagemonitor.desktop.view;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import usagemonitor.core.Dismissals;
import usagemonitor.core.Light;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.WindowKind;
import usagemonitor.desktop.insights.Pace;
import usagemonitor.desktop.insights.Projection;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.statusline.Snapshot;

/**
 * Pure derivations behind the Overview screen. Every number it returns is one the app
 * already computes elsewhere; this class only compares them.
 */
public final class OverviewFacts {

    /** The reading that runs out first across all accounts. */
    public record RunOut(AccountView account, WindowKind kind, long atMillis, double pct, long resetsAt) {

        /** Returns the given dismissals with this reading dismissed for its current reset. */
        public Dismissals dismiss(Dismissals d) {
            // Dismisses by account, by window (true for the 5-hour one), by reset time and by the
            // percentage read at dismissal, so the same reading stays hidden until its window
            // resets.
            return d.dismiss(account.accountId, kind == WindowKind.FIVE_HOUR, resetsAt, pct);
        }

        /** The one-line headline: which account and which window. */
        public String head() {
            return "Runs out first: " + account.alias + " · "
                + (kind == WindowKind.FIVE_HOUR ? "5-hour" : "weekly");
        }
    }

    /** Why the card picked a focus session, with its label. */
    public enum Why {
        PROBLEM("Problem · red light"),
        WAITING("Needs you"),
        TOP("Top user");

        public final String label;

        Why(String label) { this.label = label; }
    }

    /** The one session the card puts under a spotlight, and the priority that chose it. */
    public record Focus(AccountView account, SessionView session, Why why) {}

    /** Length of the weekly window. */
    static final long WEEK = WindowKind.SEVEN_DAY.lengthMillis;

    private OverviewFacts() {}

    /** The soonest run-out from the model alone (nothing dismissed). */
    public static RunOut soonest(DisplayState state) {
        return soonest(state, Dismissals.NONE);
    }

    /**
     * Pick the reading that runs out soonest across accounts. Both windows are candidates.
     * Only {@code RUNS_OUT} predictions or a reading already {@code AT_LIMIT} qualify; old
     * values and readings dismissed for their current reset are skipped.
     * Returns null when nothing qualifies.
     */
    public static RunOut soonest(DisplayState state, Dismissals dismissed) {
        RunOut best = null;
        for (AccountView av : state.accounts) {
            // Both windows of every account compete. A 5-hour run-out can beat a weekly one on
            // another account.
            for (Projection p : List.of(av.insights.projection5h, av.insights.projection7d)) {
                long at;
                if (p.outcome == Projection.Outcome.AT_LIMIT) {
                    // A reading already at the limit counts as running out now, so it beats every
                    // future run-out.
                    at = state.atMillis; // already at the limit
                } else if (p.outcome == Projection.Outcome.RUNS_OUT) {
                    at = p.runOutAtMillis;
                } else { continue; }
                Estimate e = p.estimate;
                // Old estimates are skipped even when their projection still says they run out.
                if (e.isOld(state.atMillis)) continue;
                // the reset time keys the dismissal; unknown resets pass null
                Long resetsAt = e.resetsAtMillis > 0 ? e.resetsAtMillis : null;
                if (dismissed.hides(av.accountId, e.kind == WindowKind.FIVE_HOUR, resetsAt, e.pct)) continue;
                // Strict less-than: on a tie the first one found stays. That is the earlier
                // account, and within one account the 5-hour window before the weekly.
                if (best == null || at < best.atMillis) {
                    best = new RunOut(av, e.kind, at, e.pct, e.resetsAtMillis);
                }
            }
        }
        return best;
    }

    /**
     * Pick the account and session the card narrates: a red session first, then one
     * that might be waiting for you, then the session with the most 5-hour tokens.
     * Returns null when there is nothing to put under the focus.
     */
    public static Focus focus(DisplayState state) {
        // The declaration order of Why is the priority order. Reordering its constants changes
        // which session wins.
        for (Why why : Why.values()) {
            AccountView focusAccount = null;
            SessionView focusSession = null;
            for (AccountView av : state.accounts) {
                for (SessionView s : av.sessions) {
                    var matches = switch (why) {
                        case PROBLEM -> s.light == Light.RED;
                        case WAITING -> s.mayBeWaitingForYou;
                        case TOP -> s.tokens5h > 0;
                    };
                    // For PROBLEM and WAITING the first match in account and session order wins.
                    // For TOP the largest tokens5h wins, and a tie keeps the first. TOP needs
                    // tokens5h above zero, so an all-zero model yields null.
                    if (matches && (focusSession == null
                        || (why == Why.TOP && s.tokens5h > focusSession.tokens5h))) {
                        focusAccount = av; focusSession = s;
                    }
                }
            }
            if (focusSession != null) return new Focus(focusAccount, focusSession, why);
        }
        return null;
    }

    /**
     * "resets 3:41 PM" or "resets Fri 9:00 AM": the reset clock time, with the day only
     * when it is not today.
     */
    public static String resetsAt(long resetsAtMillis, long nowMillis, ZoneId zone) {
        // A reset time of zero or below means unknown. A reset exactly at now counts as passed.
        if (resetsAtMillis <= 0) return "reset time unknown";
        if (resetsAtMillis <= nowMillis) return "reset passed";
        var ts = Instant.ofEpochMilli(resetsAtMillis).atZone(zone);
        var now = Instant.ofEpochMilli(nowMillis).atZone(zone);
        // English locale keeps "AM/PM" and day names fixed whatever the system locale is. For
        // example, 15:41 becomes "3:41 PM".
        var time = ts.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH));
        // Dates are compared in the given zone, so a reset just after midnight shows its weekday.
        return ts.toLocalDate().equals(now.toLocalDate())
            ? "resets " + time
            : "resets " + ts.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)) + " " + time;
    }

    /** The page title: weekday and clock time. */
    public static String title(long nowMillis, ZoneId zone) {
        return Instant.ofEpochMilli(nowMillis).atZone(zone)
            .format(DateTimeFormatter.ofPattern("EEEE, h:mm a", Locale.ENGLISH));
    }

    /**
     * Used share divided by elapsed share: {@code >1} the window is spending faster
     * than its clock, {@code <1} there is buffer left. NaN when pace has no data.
     */
    public static double paceRatio(Pace pace) {
        // Example: 60% used with 40% elapsed gives 1.5. The elapsed guard avoids dividing by zero
        // at the very start of a window.
        return pace.state == Pace.State.NO_DATA || pace.elapsedPct <= 0
            ? Double.NaN : pace.usedPct / pace.elapsedPct;
    }

    /**
     * Recorded weekly readings for the last 7 days, oldest first, ending with the
     * current weekly reading so the sparkline's last point and the headline's
     * percentage are the same number. Nothing is interpolated.
     */
    public static List<Trend.Point> week(AccountView av, long nowMillis) {
        var pts = new ArrayList<Trend.Point>();
        for (Snapshot s : av.history) {
            long ts = s.receivedAtMillis;
            // strict increase: a clock step backwards must not put the sparkline out of order
            if (s.sevenDay == null || ts < nowMillis - WEEK || ts > nowMillis
                || (!pts.isEmpty() && ts <= pts.get(pts.size() - 1).atMillis())) continue;
            pts.add(new Trend.Point(ts, s.sevenDay.pct));
        }
        // close the line at now with the current weekly value the headline shows
        if (av.sevenDay.hasNumber() && (pts.isEmpty() || pts.get(pts.size() - 1).atMillis() < nowMillis)) {
            pts.add(new Trend.Point(nowMillis, av.sevenDay.pct));
        }
        return pts;
    }
}
