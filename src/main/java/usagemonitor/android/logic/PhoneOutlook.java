package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.text.ProjectionWords;

/**
 * The data behind one window's outlook panel on the phone.
 */
public final class PhoneOutlook {

    /** At most this many sessions are listed by {@link #users}. */
    public static final int USERS = 3;

    private PhoneOutlook() {
    }

    /**
     * The windows to offer as tabs: the weekly one alone when the account has no five-hour
     * window, otherwise the five-hour one and then the weekly one.
     */
    public static List<Boolean> tabs(final PhoneView.AccountRow account) {
        // false stands for the weekly window and true for the five-hour one.
        return account.noFiveHour ? List.of(false) : List.of(true, false);
    }

    /**
     * The outlook for the five-hour or weekly window: the share used, the reset time, the pace
     * against an even pace, and either when the window runs out or the projected share at reset.
     */
    public static ProjectionWords.Outlook of(final PhoneView.AccountRow account,
                                             final boolean fiveHour, final long now) {
        final PhoneView.LimitLine line = fiveHour ? account.fiveHour : account.weekly;
        final long length = fiveHour ? PhoneOverview.FIVE_HOURS : PhoneOverview.WEEK;
        // -1 marks an unknown reset time, and from() treats it as unknown too.
        final long resets = line.resetsAt == null ? -1 : line.resetsAt;
        if (line.value == null) {
            return new ProjectionWords.Outlook(fiveHour, Double.NaN, resets, Double.NaN, -1, Double.NaN);
        }
        final Double ratio = PhoneOverview.paceRatio(line, length, now);
        final double pace = ratio == null ? Double.NaN : ratio;
        final PhoneOverview.RunOut runOut = PhoneOverview.runOut(0, account.alias, fiveHour, line,
                length, now);
        // When the window runs out before reset, the share at reset is 100 and the run-out time is
        // given. A run-out already past falls through to the projection.
        if (runOut != null && !runOut.already) {
            return new ProjectionWords.Outlook(fiveHour, line.value, resets, pace,
                    runOut.atMillis, 100.0);
        }
        final Double projected = PhoneOverview.projectedAtReset(line, length, now);
        return new ProjectionWords.Outlook(fiveHour, line.value, resets, pace, -1,
                projected == null ? Double.NaN : Math.min(100, projected));
    }

    /**
     * The open sessions with a positive share of the window, biggest share first, at most
     * {@link #USERS} of them.
     */
    public static List<User> users(final PhoneView.AccountRow account) {
        final List<User> rows = new ArrayList<>();
        for (final PhoneView.Group group : account.groups) {
            for (final PhoneView.SessionRow session : group.sessions) {
                // !(pct > 0) also drops NaN shares, which a plain pct <= 0 test would keep.
                if (session.closed() || session.pct == null || !(session.pct > 0)) continue;
                rows.add(new User(PhoneView.name(session.label, session.detail),
                        ProjectionWords.state(session.status,
                                session.quietFor == null ? 0 : session.quietFor),
                        session.pct, session.status));
            }
        }
        // Sorting is largest share first. List.sort is stable, so ties keep group and session
        // order.
        rows.sort((a, b) -> Double.compare(b.pct(), a.pct()));
        // The copy is unmodifiable and does not share storage with rows.
        return List.copyOf(rows.subList(0, Math.min(USERS, rows.size())));
    }

    /** The start of the window that ends at {@code resetsAt}, or -1 when that is unknown. */
    public static long from(final boolean fiveHour, final long resetsAt) {
        final long length = fiveHour ? PhoneOverview.FIVE_HOURS : PhoneOverview.WEEK;
        // Any resetsAt of zero or below, including the -1 from of(), gives -1. A known reset R
        // gives R minus the window length.
        return resetsAt <= 0 ? -1 : resetsAt - length;
    }

    /** One session using the window. */
    public record User(String name, String state, double pct, String code) {
    }
}
