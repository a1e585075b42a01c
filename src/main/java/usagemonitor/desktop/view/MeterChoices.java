package usagemonitor.desktop.view;

import java.time.ZoneId;
import java.util.List;

import usagemonitor.core.MeterPrefs;
import usagemonitor.core.text.MeterWords;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.other.OtherTiles;
import usagemonitor.desktop.platform.ClockStyle;

/**
 * What the dialog choosing the card's big meter offers, in pure data: the
 * rows, foot and heading, all worded by {@link MeterWords}.
 *
 * <p>{@link #of} builds the choices for the card; {@link #small} for the
 * small card, which may also show other tiles.
 */
public record MeterChoices(
        List<Row> rows,
        String foot,
        MeterPrefs.Meter shown,
        String head,
        boolean swap,
        String tile) {

    /** The dialog's heading. */
    public static final String HEAD = "BIG METER ON THIS CARD";

    /** Choices with no tile. */
    public MeterChoices(List<Row> rows, String foot, MeterPrefs.Meter shown,
                        String head, boolean swap) {
        // A null tile means no other tile is the chosen meter.
        this(rows, foot, shown, head, swap, null);
    }

    /**
     * One row: the meter it selects, its name and figures already worded,
     * whether it is the current choice, whether it can be chosen now, and the
     * tile it stands for, if any.
     */
    public record Row(MeterPrefs.Meter meter, String name, String value, String sub,
                      boolean chosen, boolean offered, String tile) {
        /** A row that is no tile's meter. */
        public Row(MeterPrefs.Meter meter, String name, String value, String sub,
                   boolean chosen, boolean offered) {
            this(meter, name, value, sub, chosen, offered, null);
        }
    }

    /** The choices for an account's card. */
    public static MeterChoices of(AccountView account, MeterPrefs prefs,
                                  String identity, long now, ZoneId zone) {
        return of(MeterWords.of(meters(account), prefs, identity, false, now, zone,
                ClockStyle.APP.h24()));
    }

    /** The small card's list: meters only, for the account the card follows. */
    public static MeterChoices small(AccountView account, MeterPrefs prefs,
                                     String identity, long now, ZoneId zone) {
        return small(account, prefs, identity, now, zone, List.of());
    }

    /** The small card's list, with the visible other tiles it can show. */
    public static MeterChoices small(AccountView account, MeterPrefs prefs,
                                     String identity, long now, ZoneId zone,
                                     List<OtherTiles.Shown> other) {
        return of(MeterWords.small(meters(account, other, now), prefs,
                identity, now, zone, ClockStyle.APP.h24()));
    }

    /** The names of the visible other tiles that have a percent. */
    public static List<String> offeredTiles(List<OtherTiles.Shown> other) {
        // A tile with no percent is never offered, even when visible.
        return other.stream()
                .filter(s -> s.visible() && s.reading().pct() != null)
                .map(OtherTiles.Shown::name).toList();
    }

    /** The account's own meters, with no other tiles. */
    private static MeterWords.Meters meters(AccountView account) {
        // The time passed is 0L, but with no tiles it is never used.
        return meters(account, List.of(), 0L);
    }

    private static MeterWords.Meters meters(AccountView account,
                                            List<OtherTiles.Shown> other, long now) {
        // With no context session, both the caption label and its context are null.
        SessionView caption = account.contextMeter();
        List<MeterWords.Tile> tiles = other.stream()
                .filter(OtherTiles.Shown::visible)
                .map(s -> new MeterWords.Tile(s.name(), s.reading().pct(),
                        !s.reading().stale(now), Texts.otherUpdated(s.reading(), now)))
                .toList();
        return new MeterWords.Meters(
                !account.fiveHour.noLimit(),
                account.fiveHour.pct, account.fiveHour.resetsAtMillis,
                account.sevenDay.pct, account.sevenDay.resetsAtMillis,
                caption == null ? null : caption.label,
                caption == null ? null : caption.context,
                tiles);
    }

    private static MeterChoices of(MeterWords.Choices choices) {
        return new MeterChoices(choices.rows().stream()
                .map(row -> new Row(row.meter(), row.name(), row.value(), row.sub(),
                        row.chosen(), row.offered(), row.tile()))
                .toList(), choices.foot(), choices.shown(), choices.head(),
                choices.swap(), choices.tile());
    }
}
