package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.WorkKinds;
import usagemonitor.core.WorkSplit;
import usagemonitor.core.payload.LinkPayload;

/**
 * Where the tokens went: the work split per account, and over all
 * accounts when there is more than one, as lines for the phone.
 */
public final class PhoneWork {
    public static final String TITLE = "Where the tokens went";

    private PhoneWork() {
    }

    public static final String HOW = "How it's counted";

    public static List<Line> lines(PhoneView view, WorkSplit.Window window) {
        List<Line> lines = new ArrayList<>();
        boolean any = false;
        // With no work split on any account there are no lines at all, not even for all accounts.
        for (var a : view.accounts) any |= (a.work != null);
        if (!any) return lines;
        // The combined line comes first and only when there are at least two accounts. Its place
        // is -1.
        if (view.accounts.size() > 1 && view.workAll != null)
            lines.add(line("All accounts", -1, view.workAll, window));
        for (int i = 0; i < view.accounts.size(); i++) {
            var a = view.accounts.get(i);
            if (a.work != null) lines.add(line(a.alias, i, a.work, window));
        }
        return lines;
    }

    /** One line with its spoken sentence; kinds at 0% are left out of it. */
    private static Line line(String alias, int place, LinkPayload.Work w,
                             WorkSplit.Window window) {
        // The percents are indexed by Kind ordinal, so they need an entry for every kind.
        int[] p = w.percents(window);
        var b = new StringBuilder(alias).append(", ").append(window.label).append(": ");
        String sep = "";
        for (var k : WorkKinds.Kind.values()) {
            // Kinds at 0 or below are skipped. An empty separator after the loop means nothing was
            // written, so the line says "no use yet".
            if (p[k.ordinal()] <= 0) continue;
            b.append(sep).append(k.label).append(' ').append(p[k.ordinal()]).append('%');
            sep = ", ";
        }
        if (sep.isEmpty()) b.append("no use yet");
        return new Line(alias, place, p, b.toString());
    }

    /** The colour of a work kind in the given theme. */
    public static int color(PhoneTheme t, WorkKinds.Kind k) {
        return switch (k) {
            case BUILD -> t.blue;
            case TEST -> t.green;
            case READ -> t.violet;
            // Talk uses the theme's third accent in neon; otherwise it uses fixed colours for dark
            // and light.
            case TALK -> t.neon
                    ? t.accent(2)
                    : (t.dark ? 0xFFF472B6 : 0xFFB4236E);
            default -> t.textFaint;
        };
    }

    public static String help() {
        return WorkKinds.HELP;
    }

    /** The help text without its lead, with blank lines between paragraphs. */
    public static String shownHelp() {
        // Every line break is doubled, so existing blank lines become two.
        return PhoneTexts.withoutLead(help()).replace("\n", "\n\n");
    }

    public static final class Line {
        public final String name;
        /** Index of the account this line describes; -1 for "All accounts". */
        public final int place;
        public final int[] pct;   // indexed by Kind ordinal
        public final String spoken;

        Line(String name, int place, int[] pct, String spoken) {
            this.name = name;
            this.place = place;
            // The array is kept as given, not copied, so later changes to it show through.
            this.pct = pct;
            this.spoken = spoken;
        }

        /** No kind has any use. */
        public boolean isEmpty() {
            for (int p : pct)
                if (p > 0)
                    return false;
            return true;
        }

        public int percent(WorkKinds.Kind k) {return pct[k.ordinal()];}
    }
}
