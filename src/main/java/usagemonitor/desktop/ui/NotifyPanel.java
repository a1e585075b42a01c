/*
 * Builds a Swing settings page that shows the current NotifyPrefs from a Store and writes an
 * edited copy back whenever a control changes. The constructor sets up the fixed header once and
 * then calls rebuild, which runs build through KeepFocus.over. build reads store.get(), empties
 * the body panel and recreates every card, so each listener captures the prefs snapshot taken by
 * the build that made it. Each save stores the new value and rebuilds at once, which keeps those
 * snapshots current. Text that cannot be parsed is reported through fail on the single problem
 * label, which is re-added on every build. When a Lists is given, cards for muted alerts and
 * false-alarm marks come first.
 */
package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.time.ZoneId;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import usagemonitor.android.logic.AlertBook;
import usagemonitor.android.logic.AlertWaitWords;
import usagemonitor.android.logic.AlertWords;
import usagemonitor.core.NotifyPrefs;
import usagemonitor.desktop.platform.ClockStyle;
import usagemonitor.desktop.ui.look.DropList;
import usagemonitor.desktop.ui.look.FitPanel;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.StillCaret;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.Toggle;
import usagemonitor.desktop.ui.look.WrapLabel;

/**
 * What pops up: every kind of desktop notification, the shared and per-meter
 * threshold lists, the limit-reached trigger, and quiet hours. Edits the
 * {@code NotifyPrefs} value; a change here goes out with the next numbers.
 */
final class NotifyPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    static final String KICKER = "NOTIFICATIONS";

    static final String TITLE = "What pops up";
    static final String PHONE_ONLY = " Phone only.";
    static final String SYNC = "Shown on this PC from the tray icon. Changes here also "
            + "go to paired phones with the next numbers; a change made on a phone "
            + "stays on that phone until this page changes again.";
    /** Appended to {@link #SYNC} when there is no tray icon. */
    static final String NO_TRAY = "This desktop has no tray icon, so nothing pops "
            + "up on this PC. Phones still use these settings.";
    /** The ongoing notice Android requires on a phone, which is not an alert. */
    static final String ONGOING = "On a phone, the quiet \"Usage numbers\" notice that "
            + "Android requires while Stay connected is on is not an alert. The "
            + "phone's page explains it and links to its setting.";

    /**
     * The theme supplies every color and font, and the neon flag decides whether this panel paints
     * its own background.
     */
    private final transient Theme theme;
    /**
     * Read at the start of each build and written only by save; the panel keeps no copy of the
     * prefs between builds.
     */
    private final transient Store store;
    /**
     * List.copyOf takes an unmodifiable copy, so later changes to the caller's list do not reach
     * the per-account card.
     */
    private final transient List<Acct> accounts;
    /**
     * When false, the NO_TRAY sentence is appended to SYNC in the top note.
     */
    private final boolean tray;
    /**
     * May be null, as the four-argument constructor passes; the muted and marks cards are then
     * left out.
     */
    private final transient Lists lists;

    /**
     * The one panel that build empties and refills; the header in NORTH is built once and never
     * rebuilt.
     */
    private final JPanel body = column();
    /**
     * Created once and carried over from build to build, so a message set by fail stays visible
     * until the next successful save. A single space keeps the label's height when there is
     * nothing to show.
     */
    private final JLabel problem = new JLabel(" ");

    NotifyPanel(Theme theme, Store store, List<Acct> accounts, boolean tray) {
        this(theme, store, accounts, tray, null);
    }

    /** With the lists of muted alerts and false-alarm marks. */
    NotifyPanel(Theme theme, Store store, List<Acct> accounts, boolean tray, Lists lists) {
        // The vertical gap of 16 separates the header from the body.
        super(new BorderLayout(0, 16));
        this.lists = lists;
        this.theme = theme;
        this.store = store;
        this.accounts = List.copyOf(accounts);
        this.tray = tray;

        // With a neon theme the panel is transparent and whatever lies behind it shows through;
        // otherwise it fills with backgroundBottom.
        setOpaque(!theme.neon);
        setBackground(theme.backgroundBottom);
        setBorder(BorderFactory.createEmptyBorder(22, 24, 24, 24));

        JPanel head = column();
        head.add(left(label(KICKER, "kicker", theme.textFaint, Font.BOLD, 11f)));
        head.add(left(label(TITLE, "title", theme.text, Font.BOLD, 24f)));
        add(head, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);

        // The problem label is styled here, before rebuild, because build adds it to the body on
        // its first run.
        problem.setName("problem");
        problem.setForeground(theme.red);
        problem.setFont(Theme.font(Font.BOLD, 12f));

        rebuild();
    }

    /**
     * Clears the problem line, persists, then rebuilds inside the focus keep so
     * the field being edited keeps its focus.
     */
    private void save(NotifyPrefs next) { problem.setText(" "); store.set(next); rebuild(); }

    /**
     * The message also goes into the accessible name, so a screen reader announces the rejection
     * and not just the color change.
     */
    private void fail(IllegalArgumentException reject) {
        problem.setText(reject.getMessage());
        problem.getAccessibleContext().setAccessibleName(reject.getMessage());
    }

    /**
     * Wall-clock time is stamped into each with* call; the lists cards use lists.now() instead.
     */
    private static long now() { return System.currentTimeMillis(); }

    /**
     * Package-private so code outside this class can refresh the page after the store changes
     * without going through save.
     */
    void rebuild() { KeepFocus.over(this, this::build); }

    /**
     * Lays out, top to bottom: the sync note, the problem line, the optional lists cards, the
     * kinds card, the per-account card when there are accounts, quiet hours and the ongoing-notice
     * note. Every control is new on each call.
     */
    private void build() {
        NotifyPrefs prefs = store.get();
        body.removeAll();

        // Without a tray icon the text becomes SYNC, a space, then NO_TRAY.
        body.add(left(wrap(tray
                ? SYNC
                : SYNC + " " + NO_TRAY, "sync", theme.textDim)));
        body.add(Box.createVerticalStrut(8));
        body.add(left(problem));
        body.add(Box.createVerticalStrut(8));

        // Both a null Lists and a null book skip the two list cards.
        AlertBook book = lists == null ? null : lists.book();
        if (book != null) {
            addLists(book);
        }

        GlassCard kinds = card();
        kinds.add(left(label("Kinds", null, theme.text, Font.BOLD, 15f)));
        kinds.add(Box.createVerticalStrut(6));

        // The master switch goes through withOn; the per-kind switches below keep their stored
        // values while it is off.
        Toggle all = toggle("notify:on", "All notifications", prefs.on,
                on -> save(prefs.withOn(on, now())));
        kinds.add(left(row("All notifications",
                prefs.on
                        ? "Each kind below has its own switch."
                        : "Off: nothing pops up, on this PC or the phones.",
                null, all)));

        // Rows follow the order of Type.shown(). THRESHOLD gets the shared levels editor, LIMIT
        // gets a percentage drop-down, and other kinds get no extra control.
        for (NotifyPrefs.Type type : NotifyPrefs.Type.shown()) {
            JComponent options = null;
            // The shared editor passes null for onShared, so it never shows a Use shared button.
            if (type == NotifyPrefs.Type.THRESHOLD) {
                options = levelsEditor("levels", prefs.levels, false,
                        levels -> save(prefs.withLevels(levels, now())), null);
            } else if (type == NotifyPrefs.Type.LIMIT) {
                JComboBox<String> chosen = new DropList(theme);
                // Items are added in LIMIT_CHOICES order, so a selected index maps straight back
                // to its value in the listener.
                for (int choice : NotifyPrefs.LIMIT_CHOICES) chosen.addItem(choice + "%");
                chosen.setName("limitPct");
                chosen.getAccessibleContext().setAccessibleName("Limit reached from");
                chosen.setSelectedItem(prefs.limitPct + "%");
                // Added after setSelectedItem, so setting the stored value does not fire a save.
                // The equality check drops a pick that matches what is already stored.
                chosen.addActionListener(event -> {
                    int value = NotifyPrefs.LIMIT_CHOICES.get(chosen.getSelectedIndex());
                    if (value != prefs.limitPct) save(prefs.withLimitPct(value, now()));
                });
                options = chosen;
            }
            Toggle one = toggle("type:" + type.code(), type.label, prefs.typeOn(type),
                    on -> save(prefs.withType(type, on, now())));
            // With the master switch off, each kind's switch is greyed but still shows its stored
            // state.
            one.setEnabled(prefs.on);
            // PC_LOST gets PHONE_ONLY appended to its detail text; PHONE_ONLY begins with its own
            // space.
            kinds.add(left(row(type.label, type.detail
                            + (type == NotifyPrefs.Type.PC_LOST ? PHONE_ONLY : ""),
                    options, one)));
            if (type == NotifyPrefs.Type.NEEDS_YOU) {
                // The wait settings sit right beneath the alert they time.
                addWaits(kinds, prefs);
            }
        }
        body.add(left(kinds));
        body.add(Box.createVerticalStrut(12));

        if (!accounts.isEmpty()) {
            GlassCard per = card();
            per.add(left(label("Thresholds per account", null, theme.text, Font.BOLD, 15f)));
            per.add(left(wrap("Give a meter its own percentages, or leave it on the shared "
                    + "list. Empty means no threshold alerts for that meter.", null, theme.textDim)));
            for (Acct account : accounts) {
                per.add(Box.createVerticalStrut(8));
                per.add(left(label(account.name(), "account:" + account.key(), theme.text, Font.BOLD, 13f)));
                // An account with a 5-hour window gets two rows, 5-hour then Weekly; an account
                // without one gets only the Weekly row.
                boolean[] fiveHour = account.fiveHour()
                        ? new boolean[]{true, false} : new boolean[]{false};
                for (boolean five : fiveHour) {
                    String window = five ? "5-hour" : "Weekly";
                    String code = five ? "h5" : "d7";
                    // Decides the row's caption and whether its editor offers Use shared.
                    boolean own = prefs.hasOwnLevels(account.key(), five);
                    // The editor is named from the account key and window code, for example
                    // "levels:" + key + ":h5". Use shared calls withLevels with null in place of a
                    // list.
                    per.add(left(row(window,
                            own ? "Its own list" : "The shared list",
                            levelsEditor("levels:" + account.key() + ":" + code,
                                    prefs.levels(account.key(), five), own,
                                    levels -> save(prefs.withLevels(account.key(), five, levels, now())),
                                    () -> save(prefs.withLevels(account.key(), five, null, now()))),
                            null)));
                }
            }
            body.add(left(per));
            body.add(Box.createVerticalStrut(12));
        }

        GlassCard quiet = card();
        // The switch saves the stored from and to times, not whatever is typed in the fields. The
        // rebuild after it refills both fields from the store.
        Toggle quietOn = toggle("quiet", "Quiet hours", prefs.quiet,
                on -> save(prefs.withQuiet(on, prefs.quietFrom, prefs.quietTo, now())));
        // The 5-column fields show the stored times through hhmm, and parseHhmm reads them back.
        JTextField from = field("quietFrom", NotifyPrefs.hhmm(prefs.quietFrom), 5);
        JTextField to = field("quietTo", NotifyPrefs.hhmm(prefs.quietTo), 5);
        JButton saveQuiet = Ghost.style(new JButton("Save times"), theme);
        saveQuiet.setName("quietSave");
        // Both fields must parse before anything is saved. If either throws, fail shows the
        // message and the stored prefs stay as they were.
        saveQuiet.addActionListener(event -> {
            try {
                save(prefs.withQuiet(prefs.quiet, NotifyPrefs.parseHhmm(from.getText()),
                        NotifyPrefs.parseHhmm(to.getText()), now()));
            } catch (IllegalArgumentException reject) {
                fail(reject);
            }
        });
        JPanel times = flow();
        times.add(from);
        times.add(label(" to ", null, theme.textDim, Font.PLAIN, 12f));
        times.add(to);
        times.add(Box.createHorizontalStrut(8));
        times.add(saveQuiet);
        quiet.add(left(row("Quiet hours",
                prefs.quiet
                        ? "Nothing pops up from " + NotifyPrefs.hhmm(prefs.quietFrom)
                        + " to " + NotifyPrefs.hhmm(prefs.quietTo) + ". Alerts are still listed on the phone."
                        : "Off. Turn on to stay silent at set times.",
                times, quietOn)));
        body.add(left(quiet));

        body.add(Box.createVerticalStrut(12));
        body.add(left(wrap(ONGOING, "ongoing", theme.textDim)));

        // Needed because the body's children were replaced after it was laid out.
        body.revalidate();
        body.repaint();
    }

    /**
     * Adds three rows below the NEEDS_YOU kind, in this order: the waiting delay, the longer-wait
     * switch and the error delay. Each change builds a new Waits that keeps the other two values.
     */
    private void addWaits(GlassCard kinds, NotifyPrefs prefs) {
        NotifyPrefs.Waits waits = prefs.waits;
        // The wait controls can be used only when both the master switch and the NEEDS_YOU kind
        // are on.
        boolean live = prefs.on && prefs.typeOn(NotifyPrefs.Type.NEEDS_YOU);

        JComboBox<String> waiting = new DropList(theme);
        for (String option : AlertWaitWords.WAITING_OPTIONS) waiting.addItem(option);
        // The Custom item sits at index WAITING_OPTIONS.size(), just past the presets. The code
        // treats WAITING_OPTIONS and WAITING_CHOICES as parallel lists of the same length.
        waiting.addItem("Custom (30 s to 60 min)");
        waiting.setName("wait");
        waiting.getAccessibleContext().setAccessibleName("Wait before 'may be waiting for you' alerts");
        // Gives -1 when the stored wait is not one of the presets. Custom is then selected and its
        // text field is shown.
        int chosenIndex = NotifyPrefs.Waits.WAITING_CHOICES.indexOf(waits.waitingMs());
        waiting.setSelectedIndex(chosenIndex >= 0 ? chosenIndex : AlertWaitWords.WAITING_OPTIONS.size());
        JTextField custom = field("waitCustom", AlertWaitWords.custom(waits.waitingMs()), 7);
        custom.getAccessibleContext().setAccessibleName("Custom (30 s to 60 min)");
        // The custom field is visible only when the stored value is not a preset. After a preset
        // is saved, the rebuild hides it again.
        custom.setVisible(chosenIndex < 0);
        // Fires on Enter. The entered text is turned into milliseconds by AlertWaitWords.parse.
        custom.addActionListener(event -> {
            Long parsed = AlertWaitWords.parse(custom.getText());
            // Text that does not parse is replaced with the stored value. Nothing is saved and the
            // problem line is not set.
            if (parsed == null) {
                custom.setText(AlertWaitWords.custom(waits.waitingMs()));
                return;
            }
            // A value equal to the stored one is not saved; the field is just rewritten in its
            // formatted form.
            if (parsed != waits.waitingMs()) {
                save(prefs.withWaits(new NotifyPrefs.Waits(parsed, waits.errorMs(),
                        waits.longer()), now()));
            } else {
                custom.setText(AlertWaitWords.custom(parsed));
            }
        });
        // Added after setSelectedIndex, so the initial selection causes no save.
        waiting.addActionListener(event -> {
            int index = waiting.getSelectedIndex();
            // Choosing Custom saves nothing; it only shows the field and moves focus into it, and
            // the value is stored when Enter is pressed there.
            if (index >= NotifyPrefs.Waits.WAITING_CHOICES.size()) {
                custom.setVisible(true);
                custom.revalidate();
                custom.requestFocusInWindow();
                return;
            }
            // For example, index 0 picks WAITING_CHOICES.get(0), the value behind the first preset
            // label.
            long value = NotifyPrefs.Waits.WAITING_CHOICES.get(index);
            if (value != waits.waitingMs()) {
                save(prefs.withWaits(new NotifyPrefs.Waits(value, waits.errorMs(),
                        waits.longer()), now()));
            }
        });
        JPanel waitPanel = flow();
        waitPanel.add(waiting);
        waitPanel.add(Box.createHorizontalStrut(8));
        waitPanel.add(custom);

        JComboBox<String> errorWait = new DropList(theme);
        for (String option : AlertWaitWords.ERROR_OPTIONS) errorWait.addItem(option);
        errorWait.setName("errorWait");
        errorWait.getAccessibleContext().setAccessibleName("Wait before error alerts");
        // ERROR_OPTIONS and ERROR_CHOICES are read as parallel, so the stored error wait selects
        // its label by position.
        errorWait.setSelectedIndex(NotifyPrefs.Waits.ERROR_CHOICES.indexOf(waits.errorMs()));
        errorWait.addActionListener(event -> {
            long value = NotifyPrefs.Waits.ERROR_CHOICES.get(errorWait.getSelectedIndex());
            if (value != waits.errorMs()) {
                save(prefs.withWaits(new NotifyPrefs.Waits(waits.waitingMs(), value,
                        waits.longer()), now()));
            }
        });

        // The drop-downs and the custom field share the live flag; the longer switch gets the same
        // flag just below.
        for (JComponent control : new JComponent[]{waiting, custom, errorWait}) {
            control.setEnabled(live);
        }
        // The switch keeps the current waiting and error delays and changes only the longer flag.
        Toggle longer = toggle("longerWait", "Wait longer for a session that keeps stopping",
                waits.longer(), on -> save(prefs.withWaits(new NotifyPrefs.Waits(waits.waitingMs(),
                        waits.errorMs(), on), now())));
        longer.setEnabled(live);
        kinds.add(left(row("Wait before 'may be waiting for you' alerts", null, waitPanel, null)));
        kinds.add(left(row("Wait longer for a session that keeps stopping",
                "If a session alerts and then stops again within 30 min, Stintmon waits 10 min "
                        + "before alerting again. Shorter pauses in between won't alert.",
                null, longer)));
        kinds.add(left(row("Wait before error alerts", null, errorWait, null)));
    }

    /**
     * Alerts that will not fire, and the log of what was kept as a false
     * alarm, each with the one button that brings it back.
     */
    private void addLists(AlertBook book) {
        // Time and zone are read once, so every row in both cards is described against the same
        // moment.
        long now = lists.now();
        ZoneId zone = lists.zone();

        GlassCard muted = card();
        muted.add(left(neon("Muted alerts", "mutedHead", theme.text, Font.BOLD, 15f)));
        muted.add(Box.createVerticalStrut(4));
        muted.add(left(neon("Every mute, so nothing stays hidden by accident.",
                "mutedNote", theme.textDim, Font.PLAIN, 12f)));
        muted.add(Box.createVerticalStrut(6));
        // Lists whatever the book returns for the current time.
        java.util.List<AlertBook.Mute> mutes = book.mutes(now);
        if (mutes.isEmpty()) {
            muted.add(left(neon("Nothing is muted.", "mutedNone", theme.textDim,
                    Font.PLAIN, 13f)));
        }
        // Each row's Undo calls lists.undoMute and then rebuild, without going through save. The
        // store is left alone and the problem line keeps any message it has.
        for (int i = 0; i < mutes.size(); i++) {
            AlertBook.Mute mute = mutes.get(i);
            muted.add(left(listRow(AlertWords.title(mute), "muteTitle",
                    AlertWords.sub(mute, now, zone, ClockStyle.APP.h24()),
                    "muteSub", "muteUndo", () -> { lists.undoMute(mute); rebuild(); })));
        }
        body.add(left(muted));
        body.add(Box.createVerticalStrut(12));

        GlassCard marks = card();
        marks.add(left(neon("Marked as false alarms", "marksHead", theme.text,
                Font.BOLD, 15f)));
        marks.add(Box.createVerticalStrut(4));
        marks.add(left(neon("Each mark goes into the alerts log on this PC.",
                "marksNote", theme.textDim, Font.PLAIN, 12f)));
        marks.add(Box.createVerticalStrut(6));
        // Marks are listed without a time argument; the time only shapes the text shown under each
        // one.
        java.util.List<AlertBook.Mark> marked = book.marks();
        if (marked.isEmpty()) {
            marks.add(left(neon("No alerts are marked.", "marksNone", theme.textDim,
                    Font.PLAIN, 13f)));
        }
        for (int i = 0; i < marked.size(); i++) {
            AlertBook.Mark mark = marked.get(i);
            marks.add(left(listRow(AlertWords.title(mark), "markTitle",
                    AlertWords.when(mark.at(), now, zone, ClockStyle.APP.h24()),
                    "markWhen", "markUndo", () -> { lists.undoMark(mark); rebuild(); })));
        }
        // The amber suggestion box appears only when the book returns a non-null sentence for the
        // current time.
        String said = book.suggestion(now);
        if (said != null) {
            marks.add(Box.createVerticalStrut(10));
            marks.add(left(suggestion(said)));
        }
        body.add(left(marks));
        body.add(Box.createVerticalStrut(12));
    }

    /**
     * Builds one list row: a two-line text column in the center and an Undo pill on the right. The
     * Undo pill is inside a GridBagLayout holder, which centers it vertically.
     */
    private JPanel listRow(String title, String titleName, String sub, String subName,
                           String undoName, Runnable undo) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        // The row's name is taken from the undo name, so "muteUndo" becomes "muteRow" and
        // "markUndo" becomes "markRow".
        row.setName(undoName.replace("Undo", "Row"));
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.alpha(theme.text, 0.10)),
                BorderFactory.createEmptyBorder(3, 0, 3, 0)));
        JPanel text = column();
        text.add(left(neon(title, titleName, theme.text, Font.PLAIN, 14f)));
        text.add(left(neon(sub, subName, theme.textDim, Font.PLAIN, 12.5f)));
        row.add(text, BorderLayout.CENTER);

        // The pill is given the title and sub joined by ", " along with its name, so each Undo
        // button carries the text of its own row.
        JButton undoButton = RecentAlertsCard.pill(theme, "Undo", theme.text,
                undoName, title + ", " + sub);
        undoButton.addActionListener(event -> undo.run());
        JPanel holder = new JPanel(new GridBagLayout());
        holder.setOpaque(false);
        holder.add(undoButton);
        row.add(holder, BorderLayout.EAST);
        // Capping the height at the preferred size stops the card's vertical BoxLayout from
        // stretching the row; it can still widen without limit.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    /**
     * The amber left rule with a faint fill, the sentence carrying the weight,
     * and the footnote that says nothing changes by itself.
     */
    private JComponent suggestion(String sentence) {
        // Fills the whole box with amber at 0.08 alpha and then paints a solid 3-pixel strip down
        // the left edge. super.paintComponent is not called and the box is not opaque.
        JPanel box = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics graphics) {
                graphics.setColor(Theme.alpha(theme.amber, 0.08));
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(theme.amber);
                graphics.fillRect(0, 0, 3, getHeight());
            }
        };
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setOpaque(false);
        box.setName("markSuggestionBox");
        // The 18-pixel left inset keeps the text clear of the 3-pixel rule.
        box.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 12));

        JLabel text = new WrapLabel(AlertWords.suggestion(sentence));
        text.setName("markSuggestion");
        text.setFont(theme.text(Font.PLAIN, 13.5f));
        text.setForeground(theme.text);
        box.add(left(text));
        box.add(Box.createVerticalStrut(3));
        box.add(left(neon("Nothing changes unless you change it.", "markSuggestionFoot",
                theme.textDim, Font.PLAIN, 12.5f)));
        return box;
    }

    /** A label in the theme's text font, half a point larger, capped at its preferred height. */
    private JLabel neon(String text, String name, Color color, int style, float size) {
        // For example, size 15f gives a 15.5f font from theme.text, in place of the Theme.font
        // that label sets.
        JLabel made = label(text, name, color, style, size);
        made.setFont(theme.text(style, size + 0.5f));
        // The height is taken from the preferred size after the font change, so it matches the
        // larger font.
        made.setMaximumSize(new Dimension(Integer.MAX_VALUE, made.getPreferredSize().height));
        return made;
    }

    /** levels text field + Save, and Use shared on a meter with its own list. */
    private JComponent levelsEditor(String name, List<Integer> current, boolean own,
                                    OnLevels onChange, Runnable onShared) {
        // Hands the parsed list to onChange. If parseLevels rejects the text, fail shows the
        // message and nothing is saved.
        JPanel line = flow();
        // An empty list shows an empty field rather than any text from levelsText.
        JTextField field = field(name, current.isEmpty() ? "" : NotifyPrefs.levelsText(current), 14);
        field.setToolTipText("Whole percentages from 1 to 100, such as 50, 75, 90, 100. Up to 8.");
        JButton save = Ghost.style(new JButton("Save"), theme);
        save.setName("save:" + name);
        save.getAccessibleContext().setAccessibleName("Save " + name);
        Runnable commit = () -> {
            try {
                onChange.set(NotifyPrefs.parseLevels(field.getText()));
            } catch (IllegalArgumentException reject) {
                fail(reject);
            }
        };
        // The Save button and Enter in the field share one commit, so both run the same parse and
        // save.
        save.addActionListener(event -> commit.run());
        field.addActionListener(event -> commit.run());
        line.add(field);
        line.add(Box.createHorizontalStrut(6));
        line.add(save);
        // Use shared appears only when a handler is given and the meter has its own list. A meter
        // already on the shared list has nothing to revert.
        if (onShared != null && own) {
            JButton shared = Ghost.style(new JButton("Use shared"), theme);
            shared.setName("shared:" + name);
            shared.addActionListener(event -> onShared.run());
            line.add(Box.createHorizontalStrut(6));
            line.add(shared);
        }
        return line;
    }

    /**
     * Callback types for the lambdas in build and addWaits; OnSwitch takes a primitive boolean.
     */
    private interface OnLevels { void set(List<Integer> levels); }
    private interface OnSwitch { void set(boolean on); }

    /**
     * Sets the stored state before adding the listener, so creating the switch does not save
     * anything. Each click passes the new selected state to onChange.
     */
    private Toggle toggle(String name, String label, boolean on, OnSwitch onChange) {
        Toggle toggle = new Toggle(theme, label);
        toggle.setName(name);
        toggle.setSelected(on);
        toggle.addActionListener(event -> onChange.set(toggle.isSelected()));
        return toggle;
    }

    /**
     * Builds a settings row: a bold name, an optional wrapped detail, and an optional control
     * under a 4-pixel gap, all in the center. An optional toggle sits right-aligned on the east
     * side.
     */
    private JPanel row(String name, String detail, JComponent control, Toggle toggle) {
        JPanel row = new FitPanel(new BorderLayout(12, 0));
        row.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

        JPanel text = column();
        text.add(left(label(name, null, theme.text, Font.BOLD, 13f)));
        if (detail != null) {
            JLabel note = new WrapLabel(detail);
            note.setFont(Theme.font(Font.PLAIN, 12f));
            note.setForeground(theme.textDim);
            text.add(left(note));
        }
        if (control != null) {
            text.add(Box.createVerticalStrut(4));
            text.add(left(control));
        }
        row.add(text, BorderLayout.CENTER);
        if (toggle != null) {
            JPanel holder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            holder.setOpaque(false);
            holder.add(toggle);
            row.add(holder, BorderLayout.EAST);
        }
        return row;
    }

    private GlassCard card() {
        // A vertical BoxLayout replaces the card's own layout, so children stack in the order
        // build adds them.
        GlassCard card = new GlassCard(theme, null, 16);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        return card;
    }

    /**
     * Builds a themed text field. Its accessible name is the component name, so for example a
     * screen reader reads "quietFrom".
     */
    private JTextField field(String name, String value, int columns) {
        JTextField field = new JTextField(value, columns);
        field.setName(name);
        field.setOpaque(true);
        field.setBackground(theme.backgroundTop);
        field.setForeground(theme.text);
        field.setCaretColor(theme.text);
        field.setSelectionColor(Theme.alpha(theme.violet, 0.5));
        field.setFont(Theme.font(Font.PLAIN, 13f));
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.cardEdge),
                BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        field.getAccessibleContext().setAccessibleName(name);
        // Capping the maximum at the preferred size stops BoxLayout rows from stretching the field
        // across the card.
        field.setMaximumSize(field.getPreferredSize());
        return field;
    }

    /**
     * Builds a read-only, non-focusable text area that wraps at word boundaries. It has no border,
     * so it reads as plain text. StillCaret takes the place of the default caret.
     */
    private JTextArea wrap(String value, String name, Color color) {
        JTextArea area = new JTextArea(value);
        area.setName(name);
        area.setEditable(false);
        area.setCaret(new StillCaret());
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setFocusable(false);
        area.setBorder(BorderFactory.createEmptyBorder());
        area.setForeground(color);
        area.setFont(Theme.font(Font.PLAIN, 12f));
        // Sixty columns sets the starting preferred width; wrapping is done against that width.
        area.setColumns(60);
        return area;
    }

    /**
     * A null name leaves the label unnamed; only labels given a name can be found by it.
     */
    private static JLabel label(String text, String name, java.awt.Color color,
                                int style, float size) {
        JLabel label = new JLabel(text);
        if (name != null) {
            label.setName(name);
        }
        label.setFont(Theme.font(style, size));
        label.setForeground(color);
        return label;
    }

    private static JPanel column() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        return panel;
    }

    private static JPanel flow() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setOpaque(false);
        return panel;
    }

    /**
     * BoxLayout lines up children by their X alignment, so every child goes through this to sit
     * flush left. It returns the same component so calls can be nested.
     */
    private static <T extends JComponent> T left(T component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    /** One account as the editor lists it: which windows get their own list. */
    record Acct(String key, String name, boolean fiveHour) {
        /**
         * An account made without the flag is treated as having a 5-hour window and gets two
         * threshold rows.
         */
        Acct(String key, String name) { this(key, name, true); }
    }

    /**
     * The panel's only source and sink for prefs: get is read at each build and set is called by
     * save.
     */
    interface Store {
        NotifyPrefs get();

        void set(NotifyPrefs next);
    }

    /** Muted alerts and the log of marks given to them. */
    interface Lists {
        AlertBook book();

        /** The time the lists are read at. */
        long now();

        ZoneId zone();

        /**
         * Each undo call is followed by rebuild, which asks book() for fresh lists.
         */
        void undoMute(AlertBook.Mute mute);

        void undoMark(AlertBook.Mark mark);
    }
}
