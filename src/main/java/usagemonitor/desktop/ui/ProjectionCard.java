package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import usagemonitor.core.text.ProjectionWords;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.platform.ClockStyle;
import usagemonitor.desktop.ui.look.Chip;
import usagemonitor.desktop.ui.look.Drawn;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.WrapLabel;
import usagemonitor.desktop.ui.look.WrapRow;
import usagemonitor.desktop.view.ChartWords;
import usagemonitor.desktop.view.Outlooks;
import usagemonitor.desktop.view.Trend;

/** The limit projection builders for the Overview cards and the projection Page. */
final class ProjectionCard {
    static final int CHART_H = 120;        // the chart strip on a card
    static final int PAGE_CHART_H = 300;   // the chart on the projection Page
    /**
     * The row height is scaled with the text size, and the dot, name, state, bar and percentage
     * all share it.
     */
    private static final int USER_H = TextSize.px(24);  // a "using the most" row
    static final int USERS = 3;            // how many of the busiest sessions the Page lists

    private ProjectionCard() { }

    /** Whether this account's card shows the 5-hour limit instead of the weekly one. Per account,
     *  and only when the 5-hour limit is reported at all. */
    static boolean fiveHour(AccountView acc) {
        // The stored choice is consulted only when the account reports a 5-hour limit. An account
        // with no entry in SHOWN gets the 5-hour outlook, and one without a 5-hour limit always
        // gets the weekly one.
        return Outlooks.tabs(acc).contains(true)
                && SHOWN.getOrDefault(acc.accountId, true);
    }

    /** Which outlook each account's card shows; the 5-hour one when nothing was chosen. */
    static final Map<String, Boolean> SHOWN = new ConcurrentHashMap<>();

    /** A projection card: the limit's projected curve, what the limit reads now, the verdict and
     *  when it resets. Opens the projection page when clicked. The verdict line turns red when the
     *  limit is reached or projected to be. */
    static GlassCard of(Theme t, AccountView acc, int i, long now, ZoneId zone,
                        StatePanel.Actions a) {
        Color accent = t.accent(i);
        GlassCard c = new GlassCard(t, new BorderLayout(0, 10), 16).accent(accent);
        c.setName("projection:" + acc.alias);
        fill(c, t, acc, accent, now, zone, a);
        return c;
    }

    /** Builds the card's content. Flipping the outlook rebuilds the whole card through
     *  {@link KeepFocus}, so the keyboard stays on the chip that was pressed. */
    private static void fill(GlassCard c, Theme t, AccountView acc, Color accent, long now,
                             ZoneId zone, StatePanel.Actions a) {
        // fill runs again on the same card each time the outlook flips, so the old content and the
        // old click listener go first. Otherwise every flip would add one more listener, and one
        // click would open the page once per rebuild.
        c.removeAll();
        for (MouseListener l : c.getMouseListeners()) {
            c.removeMouseListener(l);
        }
        boolean fiveHour = fiveHour(acc);
        ProjectionWords.Outlook w = Outlooks.of(acc, fiveHour, now);
        // This is the page id the card and its chart open, for example
        // "account:<id>/projected:5h". The tabs on the projection page build the same form.
        String page = "account:" + acc.accountId + "/projected:" + (fiveHour ? "5h" : "7d");

        JPanel head = wrap();
        JLabel alias = caps(t, ProjectionWords.head(acc.alias), "projHead", Theme.NEON_TEAL, 13, 0.14f);
        head.add(alias);   // a tracked-uppercase name, reading as a label rather than an emphasis
        head.add(Box.createHorizontalStrut(12));
        JPanel tabs = row();
        for (boolean five : Outlooks.tabs(acc)) {
            if (tabs.getComponentCount() > 0) {
                tabs.add(Box.createHorizontalStrut(8));
            }
            tabs.add(tab(t, five, five == fiveHour, accent, "projTab:", () -> {
                // The choice is stored before the rebuild because fill reads it back through
                // fiveHour(acc). The rebuild reuses the captured now, so the card still shows the
                // time of the first build.
                SHOWN.put(acc.accountId, five);
                KeepFocus.over(c, () -> fill(c, t, acc, accent, now, zone, a));
            }));
        }
        String pace = ProjectionWords.pace(w.paceRatio());
        if (!pace.isEmpty()) {   // no pace text, no chip
            tabs.add(Box.createHorizontalStrut(14));
            // A pace above 1 is shown amber, and 1 or below green.
            Chip chip = new Chip(pace, w.paceRatio() > 1 ? t.amber : t.green, false, 12);
            chip.setName("projPace");
            tabs.add(chip);
        }
        head.add(WrapRow.right(tabs));
        c.add(head, BorderLayout.NORTH);

        // The chart is the control: one focusable button that opens the projection page.
        JButton open = new JButton();
        open.setName("projOpen");
        open.setLayout(new BorderLayout());  // holds the chart
        open.setContentAreaFilled(false);
        open.setBorderPainted(false);
        open.setFocusPainted(false);
        open.setBorder(BorderFactory.createEmptyBorder());
        open.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        String window = fiveHour ? "5-hour" : "weekly";
        String tip = "Details of " + acc.alias + "'s " + window + " projection";
        open.setToolTipText(tip);
        open.getAccessibleContext().setAccessibleName(tip
                + ": " + ProjectionWords.middle(w, now, zone, ClockStyle.APP.h24()));
        ProjectionChart chart = new ProjectionChart(t, accent,
                trend(acc, fiveHour, now), w, now, CHART_H);
        open.add(chart.focusOf(open), BorderLayout.CENTER);
        open.addActionListener(e -> a.openPage(page));
        // The button paints no focus of its own, since focus painting is off. It repaints on every
        // focus change so the chart, which was handed the button, can redraw its focus state.
        open.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                open.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                open.repaint();
            }
        });
        c.add(open, BorderLayout.CENTER);

        // Now, the verdict and the reset spread along the chart's width, not bunched at the start.
        JPanel leg = new JPanel(new Across(14, 4, 0.5));
        leg.setOpaque(false);
        leg.add(label(t, ProjectionWords.now(now, zone, ClockStyle.APP.h24()), "projNow", t.textDim, 12.5f));
        // The verdict turns red when the limit is reached now or is projected to be.
        boolean out = w.reaches() || w.atLimit();
        leg.add(label(t, ProjectionWords.middle(w, now, zone, ClockStyle.APP.h24()), "projMiddle",
                out ? t.red : Theme.NEON_TEAL, 13));
        leg.add(label(t, ProjectionWords.resets(w.resetsAt(), now, zone, ClockStyle.APP.h24()), "projResets",
                t.textDim, 12.5f));
        c.add(leg, BorderLayout.SOUTH);

        c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A click anywhere on the card outside the chart button also opens the page. The button
        // handles its own clicks and keyboard activation.
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                a.openPage(page);
            }
        });
        c.revalidate();
        c.repaint();
    }

    /** The trend strip for the chosen outlook. */
    static Trend trend(AccountView acc, boolean fiveHour, long now) {
        return fiveHour
                ? Trend.of(acc.fiveHour, acc.insights.pace5h, acc.history, now)
                : Trend.of(acc.sevenDay, acc.insights.pace7d, acc.history, now);
    }

    // ---------------- The projection Page -------------------------------------------------------

    /** The projection detail Page: the derived numbers and the chart, the busiest sessions, and a
     *  line on the other outlook. */
    static JPanel page(Theme t, AccountView acc, int i, boolean wanted, long now, ZoneId zone,
                       StatePanel.Actions a) {
        // The 5-hour outlook only when the account reports a 5-hour limit.
        boolean fiveHour = wanted && Outlooks.tabs(acc).contains(true);
        Color accent = t.accent(i);
        ProjectionWords.Outlook w = Outlooks.of(acc, fiveHour, now);
        JPanel page = col();
        page.setName("projectionPage");

        JPanel top = wrap();
        JButton back = Ghost.flat(new JButton("‹ Overview"), t);
        back.setName("back");
        back.setForeground(t.accent(0));
        back.getAccessibleContext().setAccessibleName("Back to the Overview");
        back.addActionListener(e -> a.openPage("Overview"));
        top.add(back);
        top.add(Box.createHorizontalStrut(18));
        top.add(caps(t, ProjectionWords.title(acc.alias, fiveHour), "projTitle", accent, 26, 0.14f));
        top.add(Box.createHorizontalStrut(12));
        JPanel tabRow = row();
        for (boolean five : Outlooks.tabs(acc)) {
            if (tabRow.getComponentCount() > 0) {
                tabRow.add(Box.createHorizontalStrut(8));
            }
            tabRow.add(tab(t, five, five == fiveHour, accent, "projPageTab:",
                    () -> a.openPage("account:" + acc.accountId
                            + "/projected:" + (five ? "5h" : "7d"))));
        }
        top.add(WrapRow.right(tabRow));
        page.add(left(top));
        page.add(Box.createVerticalStrut(16));

        // The derived numbers first, then the chart beside them, or below them when narrow.
        GlassCard hero = new GlassCard(t, new FirstThenRest(24, 16, 320), 18).accent(accent);
        JPanel numbers = col();
        List<ProjectionWords.Stat> stats = ProjectionWords.stats(
                w, now, zone, ClockStyle.APP.h24());
        // tones[k] colours the k-th stat's value, so the stats come in this fixed order.
        // ProjectionWords.stats must return at most four entries, or tones[k] throws.
        Color[] tones = {accent, w.paceRatio() > 1 ? t.amber : t.green,
                (w.reaches() || w.atLimit()) ? t.red : Theme.NEON_TEAL, t.text};
        for (int k = 0; k < stats.size(); k++) {
            ProjectionWords.Stat s = stats.get(k);
            numbers.add(left(caps(t, s.head(), "statHead:" + s.head(), Theme.NEON_TEAL, 12, 0.14f)));
            numbers.add(Box.createVerticalStrut(2));
            numbers.add(left(label(t, s.value(), "statValue:" + s.head(), tones[k], 26)));
            numbers.add(left(label(t, s.sub(), "statSub:" + s.head(), t.textDim, 12.5f)));
            numbers.add(Box.createVerticalStrut(14));
        }
        // A fixed width for the numbers column; the rest of the row goes to the chart.
        numbers.setPreferredSize(new Dimension(TextSize.px(330), numbers.getPreferredSize().height));
        hero.add(numbers);
        JPanel plot = new JPanel(new BorderLayout(0, 8));
        plot.setOpaque(false);
        Trend trend = trend(acc, fiveHour, now);
        ProjectionChart chart = new ProjectionChart(t, accent, trend, w, now, PAGE_CHART_H);
        chart.spoken("Projection chart", ChartWords.projection(trend,
                fiveHour ? acc.fiveHour : acc.sevenDay, w, chart.projects(), now, zone));
        plot.add(chart, BorderLayout.CENTER);
        // The axis: when the window opened, where "now" falls on it, and when it resets.
        long span = Math.max(1, trend.toMillis() - trend.fromMillis());
        // This clamps now's position to 0..1 along the window. For example, a window from 0 to 5 h
        // with now at 2.5 h gives 0.5, so the "now" label centres under the middle of the chart.
        double nowFrac = Math.max(0, Math.min(1, (double) (now - trend.fromMillis()) / span));
        JPanel axis = new JPanel(new Across(14, 4, nowFrac));
        axis.setOpaque(false);
        axis.add(label(t, ProjectionWords.clock(trend.fromMillis(), now, zone, ClockStyle.APP.h24()),
                "projFrom", t.textDim, 12.5f));
        axis.add(label(t, ProjectionWords.now(now, zone, ClockStyle.APP.h24()),
                "projAxisNow", t.textDim, 12.5f));
        // A resetsAt of zero or below means the reset time is unknown.
        axis.add(label(t, w.resetsAt() <= 0 ? "reset time unknown"
                        : "reset " + ProjectionWords.clock(w.resetsAt(), now, zone, ClockStyle.APP.h24()),
                "projTo", t.textDim, 12.5f));
        plot.add(axis, BorderLayout.SOUTH);
        hero.add(plot);
        page.add(left(hero));

        page.add(Box.createVerticalStrut(16));
        // The sessions taking the most of this account, each a bar of its share of the use.
        GlassCard users = new GlassCard(t, null, 18).accent(accent);
        users.setLayout(new javax.swing.BoxLayout(users, javax.swing.BoxLayout.Y_AXIS));
        users.add(left(caps(t, "USING THE MOST RIGHT NOW", "projUsersHead", accent, 14, 0.14f)));
        users.add(left(label(t, "Each session's share of this account's use in the last 5 hours",
                "projUsersSub", t.textDim, 12.5f)));
        users.add(Box.createVerticalStrut(12));
        List<SessionView> busiest = users(acc);
        if (busiest.isEmpty()) {
            users.add(left(label(t, "No session has used this account in the last 5 hours",
                    "projUsersNone", t.textDim, 13)));
        }
        for (SessionView s : busiest) {
            users.add(left(share(t, s, s.sharePct(acc.tokens5h), now, accent)));
            users.add(Box.createVerticalStrut(8));
        }
        page.add(left(users));

        // The other outlook: what this page is not showing.
        page.add(Box.createVerticalStrut(16));
        GlassCard other = new GlassCard(t, new FirstThenRest(28, 6, 200), 16).accent(accent);
        other.add(caps(t, ProjectionWords.otherHead(!fiveHour), "projOtherHead", Theme.NEON_TEAL, 13, 0.14f));
        ProjectionWords.Outlook o = Outlooks.of(acc, !fiveHour, now);
        // Without a 5-hour limit there is no other outlook to describe.
        String line = !fiveHour && !Outlooks.tabs(acc).contains(true)
                ? "No 5-hour limit on this account"
                : ProjectionWords.otherLine(o, now, zone, ClockStyle.APP.h24());
        // When showing the weekly outlook on an account with no 5-hour limit, a fixed sentence
        // replaces otherLine, because o would describe a limit the account does not have.
        WrapLabel oline = new WrapLabel(line);
        oline.setName("projOtherLine");
        oline.setFont(t.text(Theme.MEDIUM, 14));
        oline.setForeground(t.textDim);
        other.add(oline);
        page.add(left(other));
        return page;
    }

    /** The open sessions using this account most in the last 5 hours, largest share first, at most
     *  {@link #USERS} of them. */
    static List<SessionView> users(AccountView acc) {
        List<SessionView> live = new ArrayList<>();
        for (SessionView s : acc.sessions) {
            // Only open sessions with a positive share of the account's 5-hour tokens count.
            // Closed or idle-for-the-window sessions never appear.
            if (!s.closed() && s.sharePct(acc.tokens5h) > 0) {
                live.add(s);
            }
        }
        // The share is negated to sort largest first. List.sort is stable, so equal shares keep
        // their order from acc.sessions.
        live.sort(Comparator.comparingDouble((SessionView s) -> -s.sharePct(acc.tokens5h)));
        // This returns at most USERS entries, and none when nothing qualifies. The result is a
        // subList view of the local list.
        return live.subList(0, Math.min(USERS, live.size()));
    }

    /** One user row: a status dot, the name, what it is doing now, a bar of its use and its
     *  share. */
    private static JPanel share(Theme t, SessionView s, double sharePct, long now, Color accent) {
        // Status codes map to dot colours, and any code not listed falls back to green.
        Color dot = switch (s.statusCode()) {
            case "a", "r" -> t.red;
            case "y" -> t.amber;
            case "o" -> t.textFaint;
            default -> t.green;
        };
        JPanel u = new JPanel(new FirstThenRest(14, 4, 160));
        u.setOpaque(false);
        u.setName("projUser");
        JPanel who = wrap();   // dot, name and state wrap rather than crowd the row when narrow
        u.add(who);
        JComponent d = new JComponent() {
            @Override
            protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D) g0.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(dot);
                // The 8 px dot is centred vertically: y = height / 2 - 4.
                g.fillOval(0, getHeight() / 2 - 4, 8, 8);
                g.dispose();
            }
        };
        fixed(d, 18, 24);
        who.add(d);
        JLabel name = label(t, s.label, "projUserName", t.text, 15);
        // Names are at least 170 wide so the state text starts in one column across rows. A longer
        // name widens only its own row.
        who.add(fixed(name, Math.max(170, name.getPreferredSize().width), USER_H));
        who.add(Box.createHorizontalStrut(12));
        JLabel state = label(t, ProjectionWords.state(s.statusCode(),
                Math.max(0, now - s.lastActivityMillis)), "projUserState", t.textDim, 12.5f);
        who.add(fixed(state, Math.max(150, state.getPreferredSize().width), USER_H));

        // The bar and the number sit side by side in the second cell, so they stay together when
        // the row stacks.
        JPanel measure = new JPanel(new BorderLayout(14, 0));
        measure.setOpaque(false);
        u.add(measure);
        JComponent bar = new UserBar(accent, sharePct);
        bar.setPreferredSize(new Dimension(300, USER_H));
        bar.setMinimumSize(new Dimension(60, USER_H));
        measure.add(bar, BorderLayout.CENTER);
        // The share is rounded to a whole percent, so 33.4 shows as "33%".
        JLabel pct = label(t, Math.round(sharePct) + "%", "projUserPct", t.text, 15);
        pct.setHorizontalAlignment(SwingConstants.RIGHT);
        // At least the same width on every row, so the bars end in one column.
        pct.setPreferredSize(new Dimension(Math.max(48, pct.getPreferredSize().width), USER_H));
        measure.add(pct, BorderLayout.EAST);
        // The row is named for assistive technology with its name, share and state.
        u.getAccessibleContext().setAccessibleName(s.label + ", "
                + Math.round(sharePct) + "%, " + ProjectionWords.state(s.statusCode(),
                Math.max(0, now - s.lastActivityMillis)));
        return u;
    }

    /** A 5-hour / Weekly chip that selects the outlook. The keyboard focus ring is painted by hand
     *  (see {@link #focusRing}). */
    private static JButton tab(Theme t, boolean fiveHour, boolean active, Color accent, String pagePrefix, Runnable select) {
        Chip chip = new Chip(fiveHour ? "5-HOUR" : "WEEKLY",
                active ? accent : t.textFaint, false, 11.5f).angular();
        JButton b = new JButton() {
            @Override
            protected void paintComponent(Graphics g) {
                // The chip is never added to the hierarchy. It is sized to the button on every
                // paint and drawn straight into the button's graphics.
                chip.setSize(getSize());
                chip.paint(g);
                if (isFocusOwner()) {
                    focusRing(g, this, accent);
                }
            }
        };
        b.setName(pagePrefix + (fiveHour ? "5h" : "7d"));
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);   // the ring comes from focusRing
        b.setBorder(BorderFactory.createEmptyBorder());
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Preferred, maximum and minimum are pinned to the chip's size so BoxLayout neither
        // stretches nor squeezes the tab.
        Dimension pref = chip.getPreferredSize();
        b.setPreferredSize(pref);
        b.setMaximumSize(pref);
        b.setMinimumSize(pref);
        String name = (fiveHour ? "5-hour" : "Weekly") + " limit" + (active ? ", shown" : "");
        b.getAccessibleContext().setAccessibleName(name);
        // The tab already shown gets no tooltip, since pressing it changes nothing visible.
        b.setToolTipText(active ? null : "Show the " + (fiveHour ? "5-hour" : "weekly") + " limit");
        b.addActionListener(e -> select.run());
        return b;
    }

    /** The keyboard focus ring for a painted-by-hand control: a 1px dashed outline inset by one
     *  pixel. */
    static void focusRing(Graphics g, JComponent b, Color tone) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Theme.alpha(tone, 0.8));
        g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                10f, new float[]{2, 2}, 0));
        // drawRect covers width + 1 pixels, so width - 3 keeps a 1 px margin on both sides. For a
        // 40 px button it covers columns 1 to 38.
        g2.drawRect(1, 1, b.getWidth() - 3, b.getHeight() - 3);
        g2.dispose();
    }

    /** Pins a component's preferred and maximum size; its minimum width is at most 40. */
    private static <C extends JComponent> C fixed(C c, int w, int h) {
        Dimension d = new Dimension(w, h);
        c.setPreferredSize(d);
        c.setMaximumSize(d);
        // The minimum width is capped at 40 so a pinned label can still shrink in a narrow row.
        // For example, w = 170 gives a minimum of 40.
        c.setMinimumSize(new Dimension(Math.min(w, 40), h));
        return c;
    }

    private static JLabel label(Theme t, String text, String name, Color color, float px) {
        JLabel l = new JLabel(text);
        l.setName(name);
        l.setFont(t.text(Theme.MEDIUM, px));
        l.setForeground(color);
        return l;
    }

    private static JLabel caps(Theme t, String text, String name, Color color, float px, float tracking) {
        JLabel l = label(t, text, name, color, px);
        // Tracking is added to the label's own font, so size and weight stay. For example, 0.14
        // spreads letters by 0.14 em.
        l.setFont(l.getFont().deriveFont(Map.of(TextAttribute.TRACKING, tracking)));
        return l;
    }

    private static JPanel row() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        return p;
    }

    private static JPanel wrap() {
        JPanel p = new JPanel(new WrapRow(6));
        p.setOpaque(false);
        return p;
    }

    private static JPanel col() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    private static java.awt.Component left(JComponent c) {
        c.setAlignmentX(0f);
        return c;
    }

    /** One user's bar: a dim track with the fill to its share, in the account's accent. A
     *  {@link Drawn}, so a replacement can hand its values over through take. */
    static final class UserBar extends JComponent implements Drawn {
        private Color accent;
        private double pct;

        UserBar(Color accent, double pct) {
            this.accent = accent;
            this.pct = pct;
        }

        @Override
        public void take(Drawn from) {
            // The handed-over Drawn must be a UserBar, or the cast throws.
            this.accent = ((UserBar) from).accent;
            this.pct = ((UserBar) from).pct;
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            int y = getHeight() / 2 - 4;
            g.setColor(new Color(18, 22, 32));   // the dim track
            g.fillRect(0, y, getWidth(), 8);
            g.setColor(accent);
            // The fill stops at the full track above 100%. For example, a 300 px bar at 25% fills
            // 75 px.
            g.fillRect(0, y, (int) (getWidth() * Math.min(100, pct) / 100.0), 8);
            g.dispose();
        }
    }

    /** Two components side by side when the first, the gap and restMin fit the width, otherwise
     *  stacked with {@code under} between them. */
    static final class FirstThenRest implements java.awt.LayoutManager {
        private final int gap;
        private final int under;
        private final int restMin;

        FirstThenRest(int gap, int under, int restMin) {
            this.gap = gap;
            this.under = under;
            this.restMin = restMin;
        }

        /** Whether the row is wide enough for the two side by side. */
        private boolean beside(Container parent, int inner) {
            // An unsized parent, with an inner width of zero or below, counts as wide enough. The
            // first preferred size then asks for the side-by-side width.
            return inner <= 0 || parent.getComponent(0).getPreferredSize().width + gap
                    + restMin <= inner;
        }

        @Override
        public void addLayoutComponent(String n, java.awt.Component c) { }

        @Override
        public void removeLayoutComponent(java.awt.Component c) { }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            // Both layouts read components by index. FirstThenRest needs exactly two children and
            // Across three, added in the order they are drawn.
            java.awt.Insets in = parent.getInsets();
            int inner = parent.getWidth() - in.left - in.right;
            Dimension a = parent.getComponent(0).getPreferredSize();
            Dimension b = parent.getComponent(1).getPreferredSize();
            if (beside(parent, inner)) {
                // Side by side, the second component is given at least restMin.
                return new Dimension(a.width + gap + Math.max(restMin, b.width)
                        + in.left + in.right,
                        Math.max(a.height, b.height) + in.top + in.bottom);
            }
            // Stacked, and exactly as wide as the container gives it.
            return new Dimension(inner + in.left + in.right,
                    a.height + under + b.height + in.top + in.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            java.awt.Insets in = parent.getInsets();
            // The minimum width is the smaller of the first's preferred width and restMin, so the
            // container can shrink until the two stack.
            return new Dimension(Math.min(parent.getComponent(0).getPreferredSize().width,
                    restMin) + in.left + in.right,
                    preferredLayoutSize(parent).height);
        }

        @Override
        public void layoutContainer(Container parent) {
            java.awt.Insets in = parent.getInsets();
            int inner = parent.getWidth() - in.left - in.right;
            java.awt.Component a = parent.getComponent(0);
            java.awt.Component b = parent.getComponent(1);
            Dimension ap = a.getPreferredSize();
            if (beside(parent, inner)) {
                int h = parent.getHeight() - in.top - in.bottom;
                a.setBounds(in.left, in.top, ap.width, h);
                // The second component takes whatever width is left after the first and the gap.
                b.setBounds(in.left + ap.width + gap, in.top,
                        inner - ap.width - gap, h);
            } else {
                // Stacked, both components span the full inner width, each at its preferred
                // height.
                a.setBounds(in.left, in.top, inner, ap.height);
                b.setBounds(in.left, in.top + ap.height + under, inner,
                        b.getPreferredSize().height);
            }
        }
    }

    /** Three lines — the first left, the second centred at a point along the width, the third
     *  right — wrapping onto two or three lines only when the width is too narrow. */
    static final class Across implements java.awt.LayoutManager {
        private final int gap;
        private final int lineGap;
        private final double at;

        /** @param at where the middle line sits along the width, 0 left to 1 right */
        Across(int gap, int lineGap, double at) {
            this.gap = gap;
            this.lineGap = lineGap;
            this.at = at;
        }

        private int lines(Container parent, int inner) {
            int a = parent.getComponent(0).getPreferredSize().width;
            int b = parent.getComponent(1).getPreferredSize().width;
            int c = parent.getComponent(2).getPreferredSize().width;
            // Everything fits on one line when all three widths and two gaps fit. For example,
            // widths 100, 150 and 120 with a gap of 14 need 398.
            if (inner <= 0 || a + b + c + 2 * gap <= inner) {
                return 1;
            }
            // Otherwise the first and last share a line and the middle drops below it. For
            // example, an inner width of 300 fits 100 + 14 + 120 = 234, giving two lines. Narrower
            // still gives three lines.
            return a + c + gap <= inner ? 2 : 3;
        }

        private static int h(Container p, int i) {
            return p.getComponent(i).getPreferredSize().height;
        }

        @Override
        public void addLayoutComponent(String n, java.awt.Component c) { }

        @Override
        public void removeLayoutComponent(java.awt.Component c) { }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            java.awt.Insets in = parent.getInsets();
            int inner = parent.getWidth() - in.left - in.right;
            int row = Math.max(h(parent, 0), Math.max(h(parent, 1), h(parent, 2)));
            int h = switch (lines(parent, inner)) {
                case 1 -> row;
                case 2 -> Math.max(h(parent, 0), h(parent, 2)) + lineGap + h(parent, 1);
                default -> h(parent, 0) + h(parent, 1) + h(parent, 2) + 2 * lineGap;
            };
            // On one line the width is the labels' own plus the gaps.
            int w = 0;
            for (java.awt.Component c : parent.getComponents()) {
                w += c.getPreferredSize().width;
            }
            // On one line the preferred width is the labels' own. Wrapped, it asks for exactly the
            // current width so the container does not push wider.
            return new Dimension(lines(parent, inner) == 1
                    ? w + 2 * gap + in.left + in.right : inner + in.left + in.right,
                    h + in.top + in.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            java.awt.Insets in = parent.getInsets();
            int w = 0;
            for (java.awt.Component c : parent.getComponents()) {
                // The minimum width is the widest single label, which is what three lines need.
                w = Math.max(w, c.getPreferredSize().width);   // wrapping wants to fit the widest line
            }
            return new Dimension(w + in.left + in.right, preferredLayoutSize(parent).height);
        }

        @Override
        public void layoutContainer(Container parent) {
            java.awt.Insets in = parent.getInsets();
            int inner = parent.getWidth() - in.left - in.right;
            java.awt.Component a = parent.getComponent(0);
            java.awt.Component b = parent.getComponent(1);
            java.awt.Component c = parent.getComponent(2);
            Dimension ap = a.getPreferredSize();
            Dimension bp = b.getPreferredSize();
            Dimension cp = c.getPreferredSize();
            int y = in.top;
            switch (lines(parent, inner)) {
                case 1 -> {
                    int row = Math.max(ap.height, Math.max(bp.height, cp.height));
                    // The middle is centred at its point along the width, clamped so it never
                    // overlaps the first or the last line.
                    int mx = Math.max(in.left + ap.width + gap,
                            Math.min(in.left + inner - cp.width - gap - bp.width,
                                    in.left + (int) Math.round(inner * at) - bp.width / 2));
                    // For example, an inner width of 600, at 0.5 and a 100 px middle put it at
                    // 250. The one-line test keeps the lower bound at or below the upper one.
                    a.setBounds(in.left, y + (row - ap.height) / 2, ap.width, ap.height);
                    b.setBounds(mx, y + (row - bp.height) / 2, bp.width, bp.height);
                    c.setBounds(in.left + inner - cp.width, y + (row - cp.height) / 2,
                            cp.width, cp.height);
                }
                case 2 -> {
                    int row = Math.max(ap.height, cp.height);
                    a.setBounds(in.left, y, ap.width, ap.height);
                    c.setBounds(in.left + inner - cp.width, y, cp.width, cp.height);
                    // On the second line the middle is left-aligned and cut to the inner width.
                    b.setBounds(in.left, y + row + lineGap, Math.min(inner, bp.width), bp.height);
                }
                default -> {
                    a.setBounds(in.left, y, Math.min(inner, ap.width), ap.height);
                    y += ap.height + lineGap;
                    b.setBounds(in.left, y, Math.min(inner, bp.width), bp.height);
                    y += bp.height + lineGap;
                    c.setBounds(in.left, y, Math.min(inner, cp.width), cp.height);
                }
            }
        }
    }
}
