/*
 * Builds the Swing tab that lists the scripts a ScriptManager runs on this PC, edits the selected
 * one, orders the ones that start with the app, and shows a read-only watched list and the audit
 * log. Every user action calls the manager and then reload, which rereads the manager and rebuilds
 * each card only when a string key built from what it shows differs from the key last drawn. The
 * selected field links the list and the editor: loadForm copies the selected script into the form
 * and save writes the form back. Watch-list work runs on the work executor and returns to the
 * event thread through invokeLater before redrawing.
 */
package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.PayloadException;
import usagemonitor.core.scripts.ScriptSpec;
import usagemonitor.desktop.scripts.ScriptBook;
import usagemonitor.desktop.scripts.ScriptManager;
import usagemonitor.desktop.scripts.ScriptRunner;
import usagemonitor.desktop.scripts.StartCheck;
import usagemonitor.desktop.scripts.StartWords;
import usagemonitor.desktop.scripts.Starters;
import usagemonitor.desktop.scripts.WatchBoard;
import usagemonitor.desktop.scripts.WatchList;
import usagemonitor.desktop.scripts.WatchProbe;
import usagemonitor.desktop.scripts.WatchSwitch;
import usagemonitor.desktop.ui.look.Chip;
import usagemonitor.desktop.ui.look.DarkStyle;
import usagemonitor.desktop.ui.look.FitPanel;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.StillCaret;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.ThinScrollBar;
import usagemonitor.desktop.ui.look.Toggle;
import usagemonitor.desktop.ui.look.WrapRow;

/**
 * The Scripts tab: scripts and programs this PC runs, the switches that let a paired phone see,
 * switch or edit them, the start order, the watched list and the audit log.
 */
final class ScriptsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Package-visible rather than private, like the texts below; KICKER and TITLE form the tab's
     * two-line heading.
     */
    static final String KICKER = "SCRIPTS";
    static final String TITLE = "Watchers & monitors";
    /**
     * Put in place of the rows by read when the manager lists no scripts at all.
     */
    static final String EMPTY = "No scripts yet. Add a watcher or monitor that runs on this PC:"
            + " Stintmon starts it, stops it and keeps its log.";
    /**
     * The tab chip's text, drawn green, whenever manager.phoneControlOn() is false.
     */
    static final String NO_CONTROL = "No phone control";
    /**
     * read shows ALL_OFF_PHONE only when the list is non-empty and every script allows the phone;
     * otherwise, including one script out of three not allowed, it shows ALL_ON_PHONE.
     */
    static final String ALL_ON_PHONE = "All on phone…";
    static final String ALL_OFF_PHONE = "All off phone…";
    /**
     * setAllowPhoneAll asks this when at least one script does not allow the phone yet, and asks
     * ALL_OFF_QUESTION when all of them do.
     */
    static final String ALL_ON_QUESTION =
            "Show every script on your paired phone? The phone can then turn each one on or off"
            + " (it asks first each time), and sees its name, description, state, next run and"
            + " last result. Every change is in the audit log.";
    static final String ALL_OFF_QUESTION =
            "Take every script off the phone? The phone can then no longer see or switch any of"
            + " them. Running scripts keep running.";
    /**
     * The phone-edits button swaps between these two labels on every read, following
     * manager.phoneEditsOn().
     */
    static final String EDITS_ALLOW = "Allow phone edits…";
    static final String EDITS_STOP = "Stop phone edits";
    /**
     * Asked only when edits are being turned on; turning them off happens without a prompt.
     */
    static final String EDITS_QUESTION =
            "Allow editing scripts from my phone? A paired phone could then change the name,"
            + " description, repeat and time limit of the scripts it can see, and add a copy of"
            + " one. It can never change what runs, its arguments or folder, start a copy, or"
            + " turn this on. This PC checks every change first and writes each one in the audit"
            + " log (which phone, when, which script; never the content). Only this window can"
            + " turn it on or off.";
    /**
     * The phone-edits button's tooltip while edits are off.
     */
    static final String EDITS_TIP = "Off: the phone shows scripts read-only. Only this PC can"
            + " turn phone edits on.";
    /**
     * Set both on the button and on the "Phone edits on" chip while edits are on.
     */
    static final String EDITS_ON_TIP = "A paired phone may change script names, descriptions,"
            + " repeats and time limits, and add copies. Never what runs.";
    static final String IMPORT = "Import settings…";
    static final String IMPORT_TIP = "Read script settings from a .json file: names, descriptions,"
            + " repeats and time limits, or copies of scripts already here. Never a program to"
            + " run. It asks first.";
    /**
     * The tab chip's tooltip when phone control is off; CONTROL_TIP replaces it when it is on, and
     * also explains each row's "Phone allowed" chip.
     */
    static final String NO_CONTROL_TIP =
            "No phone can turn any script on or off. Allow it per script below.";
    static final String CONTROL_TIP =
            "A paired phone may turn these on or off, and nothing else: it can't see or change"
            + " what they run. Unpairing the last phone turns this off.";
    /**
     * The text beside the per-script phone toggle in the editor.
     */
    static final String ALLOW_TEXT =
            "A paired phone may switch this on or off. Signed and replay-protected. Changing what"
            + " runs turns this off again.";
    static final String NO_SHELL =
            "Runs the program directly, never through a shell. Only this PC can change what runs.";
    /**
     * Tooltip of the repeat field; save forces the time limit to 0 whenever the repeat is 0, which
     * matches LIMIT_TIP.
     */
    static final String REPEAT_TIP =
            "0 keeps it running until it is stopped. Otherwise it runs again every so many"
            + " minutes while it is on, skipping a run while the last one is still going.";
    static final String LIMIT_TIP =
            "For a script that repeats: a run that takes longer is ended (only that program;"
            + " windows it opened stay). 0 is no limit.";
    /**
     * Also what appears when the audit log cannot be read, because read then treats it as having
     * no lines.
     */
    static final String AUDIT_EMPTY = "Nothing yet. Every change from this PC or a phone is written here.";
    /**
     * Filled into the watch card by reloadWatch while no list has been chosen.
     */
    static final String WATCH_EMPTY =
            "See tasks and programs that already run on this PC. Pick a .txt list with lines like"
            + " \"task: Nightly backup\", \"script: sync-*.ps1\" or \"folder: C:\\Tools\"."
            + " Stintmon only looks, except that a scheduled task can be turned on or off here"
            + " (it asks first). It never starts, stops, edits or deletes anything.";
    static final String WATCH_TIP =
            "Scheduled tasks show their state and last run, and can be turned on or off; scripts"
            + " and folders show whether a matching program is running. Command lines are"
            + " matched on this PC and never kept.";

    /**
     * Both the number of log lines asked of manager.tail and the number printed in the log
     * caption, so the two agree.
     */
    static final int LOG_LINES = 20;
    /**
     * How many of the latest audit lines read asks the manager for.
     */
    static final int AUDIT_LINES = 8;
    /**
     * The editor column's fixed width in both layouts: side by side it is exactly this wide,
     * stacked it still reports this as its preferred width.
     */
    static final int EDITOR_WIDTH = TextSize.px(380);
    /** The narrowest the list column gets before the body stacks. */
    static final int LIST_MIN = TextSize.px(420);
    /** Between the two columns, wide or stacked alike. */
    static final int BODY_GAP = 16;

    /**
     * transient fields are skipped by Java's default serialization; the manager holds every
     * script, so the panel only mirrors it.
     */
    private final transient ScriptManager manager;
    private final transient Theme theme;
    /**
     * Asked with a question text before any action that changes what runs or what the phone sees;
     * false means do nothing.
     */
    private final transient Predicate<String> confirm;
    /**
     * Shows an input dialog with the prompt and a starting text and returns the typed text, or
     * null when the dialog returns null; not final, so it can be replaced like the other prompt
     * fields below.
     */
    transient BinaryOperator<String> askText = (prompt, start) -> {
        Object r = Ask.showInputDialog(this, prompt, "Stintmon", JOptionPane.QUESTION_MESSAGE, null,
                null, start);
        return r == null ? null : r.toString();
    };
    /**
     * Every time and date drawn on this tab is converted into this zone.
     */
    private final transient ZoneId zone;
    /** The consent prompt for one script. */
    transient Function<StartCheck.Shown, StartConfirm.Answer> startConfirm =
            s -> StartConfirm.ask(this, theme(), s);
    /** The consent prompt for several scripts at once. */
    transient Function<List<ScriptManager.Offer>, StartListConfirm.Answer> startAllConfirm =
            offers -> StartListConfirm.ask(this, theme(), offers);
    /** Asks for the tool and the folder of a starter script. */
    transient Supplier<StarterDialog.Choice> starterAsk = () -> StarterDialog.ask(this, theme());
    /** Builds the command a picked starter tool runs. */
    transient Function<Starters.Tool, List<String>> starterCommand = Starters::command;

    /**
     * Hidden by reloadStart while no script starts with the app, together with the gap panel named
     * startGap.
     */
    private final GlassCard startCard;
    /**
     * The start rows in manager.startOrder() order; a drop finds its target index among these
     * children.
     */
    private final JPanel startRows = column();
    /**
     * The start card's key as last drawn; reloadStart returns early while it is unchanged.
     */
    private String shownStart;
    /** What changed in the selected start script, above the form. */
    private final GlassCard changedBanner;
    /**
     * Holds manager.banner for the selected script; its text being empty is what hides the banner.
     */
    private final JTextArea changedText;
    /** What the last check of the selected script did not compare. */
    private final JTextArea notCompared;
    /** When the files were last compared. */
    private final JLabel checkedLabel;
    /** The phone-control chip, and the phone-edits chip while edits are on. */
    private final JPanel controlHolder = row(FlowLayout.RIGHT);
    /**
     * One row per script, or the EMPTY text when there are none.
     */
    private final JPanel rows = column();
    /**
     * One row per audit line, or AUDIT_EMPTY.
     */
    private final JPanel audit = column();
    /**
     * The watch card's body, rebuilt by reloadWatch.
     */
    private final JPanel watchBody = column();
    /** The watch card's content as last drawn, so it is rebuilt only when it changed. */
    private String shownWatch;
    /** A one-line outcome under the list, or why a change was refused. */
    private String watchNote = "";
    /**
     * Draws watchNote in red when true, in the dim colour otherwise.
     */
    private boolean watchNoteBad;
    /** Where watch-list work runs; {@link #runInPlace()} runs it on the calling thread. */
    private transient Executor work = job -> {
        Thread t = new Thread(job, "watch-list");
        t.setDaemon(true);
        t.start();
    };
    /** The script being edited; {@code null} when the editor is open for a new one. */
    private Integer selected;
    /**
     * The script list's key as last drawn: the selection, each script's text form and its state.
     */
    private String shownRows;
    /**
     * The audit card's key as last drawn: the lines plus the script list.
     */
    private String shownAudit;

    /**
     * The editor's heading, set by read to the new-script or editing wording.
     */
    private final JLabel kicker;
    private final JLabel editTitle;
    /**
     * Rebuilt on each read; holds the selected script's status chip, or nothing for a new script.
     */
    private final JPanel statusHolder = row(FlowLayout.RIGHT);
    /**
     * The form fields that loadForm fills from the selected script and save reads back; they are
     * not touched by read, so polling never overwrites typing.
     */
    private final JTextField alias;
    private final JTextField program;
    private final JTextArea args;
    private final JTextField folder;
    private final JTextField about;
    private final JTextField every;
    private final JTextField limit;
    /**
     * Both toggles act immediately through setAllowPhone and setBoot rather than through Save;
     * read disables them while the editor holds a new script.
     */
    private final Toggle allowPhone;
    private final Toggle boot;
    private final JTextArea log;
    /**
     * Holds a single space rather than an empty string when there is nothing to report, so the
     * label keeps its line height.
     */
    private final JLabel problem;
    /**
     * Labelled "Add script", "Save" or "Save & restart" by read, depending on whether a script is
     * open and running.
     */
    private final JButton save;
    /**
     * Both are relabelled by read on every pass, since their meaning depends on the current phone
     * settings.
     */
    private final JButton allOnPhone;
    private final JButton phoneEdits;
    /**
     * Reports outcomes of list-wide actions (import, starters, phone edits) under the list, apart
     * from the editor's problem label.
     */
    private final JLabel listNote;
    /**
     * Both are disabled while the editor holds a script that has not been added yet.
     */
    private final JButton run;
    private final JButton remove;

    ScriptsPanel(ScriptManager manager, Theme theme, Predicate<String> confirm, ZoneId zone) {
        // Heading to the north, the two-column body in the centre and the notes at the foot, 16
        // pixels apart.
        super(new BorderLayout(0, 16));
        this.manager = manager;
        this.theme = theme;
        this.confirm = confirm;
        this.zone = zone;
        // Paints its own background only while the theme's neon flag is off.
        setOpaque(!theme.neon);
        setBackground(theme.backgroundBottom);
        setBorder(BorderFactory.createEmptyBorder(22, 24, 24, 24));

        JPanel heading = column();
        heading.add(left(label(KICKER, "kicker", theme.textFaint, Font.BOLD, 11f)));
        heading.add(left(label(TITLE, "title", theme.text, Font.BOLD, 24f)));
        // The heading on the left and controlHolder on the right, where read puts the phone chips.
        add(head(heading, 0, controlHolder), BorderLayout.NORTH);

        // -- The left column: the script list, the start order, the watched list and the audit log.
        GlassCard listCard = new GlassCard(theme, new BorderLayout(0, 10), 16);
        JButton add = Ghost.style(new JButton("+ Add script"), theme);
        add.setName("add");
        // Selecting null opens the blank editor for a new script.
        add.addActionListener(e -> select(null));
        allOnPhone = Ghost.style(new JButton(ALL_ON_PHONE), theme);
        allOnPhone.setName("allOnPhone");
        // The same button turns all scripts on or off the phone; setAllowPhoneAll decides which
        // from the current list.
        allOnPhone.addActionListener(e -> setAllowPhoneAll());
        phoneEdits = Ghost.style(new JButton(EDITS_ALLOW), theme);
        phoneEdits.setName("phoneEdits");
        phoneEdits.addActionListener(e -> togglePhoneEdits());
        JButton importSpecs = Ghost.style(new JButton(IMPORT), theme);
        importSpecs.setName("importSpecs");
        importSpecs.setToolTipText(IMPORT_TIP);
        importSpecs.addActionListener(e -> importChoose());
        JButton starter = Ghost.style(new JButton("Add a starter script..."), theme);
        starter.setName("addStarter");
        starter.addActionListener(e -> addStarter());
        starter.setVisible(true);
        // The card head puts the title on the left and the five buttons on the right, 6 pixels
        // apart.
        listCard.add(head(label("On this PC", null, theme.text, Font.BOLD, 15f), 6, importSpecs, phoneEdits, allOnPhone, starter, add),
                BorderLayout.NORTH);
        listCard.add(rows, BorderLayout.CENTER);
        listNote = label(" ", "listNote", theme.textDim, Font.PLAIN, 12.5f);
        // listNote sits under the rows and starts as a space so it keeps its height.
        listCard.add(listNote, BorderLayout.SOUTH);

        GlassCard auditCard = new GlassCard(theme, new BorderLayout(0, 8), 16);
        auditCard.add(head(label("Audit log", null, theme.text, Font.BOLD, 15f),
                0,
                label("Kept on this PC · every phone and PC change",
                        null, theme.textFaint, Font.PLAIN, 12f)), BorderLayout.NORTH);
        // Filled by read with one row per audit line.
        auditCard.add(audit, BorderLayout.CENTER);

        // -- The tasks and programs Stintmon watches but does not own.
        GlassCard watchCard = new GlassCard(theme, new BorderLayout(0, 8), 16);
        JLabel watchTitle = label("Watched on this PC", null, theme.text, Font.BOLD, 15f);
        watchTitle.setToolTipText(WATCH_TIP);
        JButton checkNow = Ghost.style(new JButton("Check now"), theme);
        checkNow.setName("watchCheck");
        // Runs a fresh check of the watched list off the event thread.
        checkNow.addActionListener(e -> watchCheck());
        JButton choose = Ghost.style(new JButton("Choose list…"), theme);
        choose.setName("watchChoose");
        choose.setToolTipText("Pick the .txt list of tasks and programs to show (read-only)");
        choose.addActionListener(e -> watchChoose());
        JButton forget = Ghost.style(new JButton("Remove list"), theme);
        forget.setName("watchForget");
        forget.setToolTipText("Stop showing the list (the file itself is left alone)");
        // A null path makes watchUse drop the chosen list; the file on disk is left as it is.
        forget.addActionListener(e -> watchUse(null));
        watchCard.add(head(watchTitle, 6, checkNow, choose, forget), BorderLayout.NORTH);
        watchCard.add(watchBody, BorderLayout.CENTER);

        // -- Programs that open when Stintmon does, in a fixed order a drag can change.
        startCard = new GlassCard(theme, new BorderLayout(0, 8), 16).accent(theme.green);
        startCard.setName("startOrder");
        startCard.add(head(label("When Stintmon opens", "startOrderHead", theme.text, Font.BOLD, 15f),
                0,
                label("Runs top to bottom · drag to change the order",
                        "startOrderSub", theme.textDim, Font.PLAIN, 12.5f)), BorderLayout.NORTH);
        startCard.add(startRows, BorderLayout.CENTER);
        // Under the rows, a note about skipping the start once.
        startCard.add(left(wrap("Hold Shift while Stintmon opens to skip these once.",
                "startShift", theme.textDim)), BorderLayout.SOUTH);
        // A named gap, shown and hidden together with the start card.
        JPanel startGap = new JPanel();
        startGap.setOpaque(false);
        startGap.setName("startGap");
        startGap.setPreferredSize(new Dimension(0, BODY_GAP));
        // BoxLayout stretches a child up to its maximum size, so the maximum height is pinned to
        // keep the gap at BODY_GAP.
        startGap.setMaximumSize(new Dimension(Integer.MAX_VALUE, BODY_GAP));

        // The left column stacks the list, the start card, the watch card and the audit card.
        JPanel rail = column();
        rail.add(left(listCard));
        rail.add(left(startGap));
        rail.add(left(startCard));
        // The other gaps are plain struts, since only the start gap is ever hidden and needs a
        // name to be found.
        rail.add(Box.createVerticalStrut(BODY_GAP));
        rail.add(left(watchCard));
        rail.add(Box.createVerticalStrut(BODY_GAP));
        rail.add(left(auditCard));

        // -- The right column: the script being edited, whether it is new or not.
        GlassCard editor = new GlassCard(theme, new BorderLayout(0, 12), 18);

        // The kicker and the name, with the state beside them.
        JPanel headRow = new JPanel(new BorderLayout());
        headRow.setOpaque(false);
        JPanel titles = column();
        kicker = label("", "editKicker", theme.textFaint, Font.BOLD, 11f);
        editTitle = label("", "editTitle", theme.text, Font.BOLD, 19f);
        titles.add(left(kicker));
        titles.add(left(editTitle));
        headRow.add(titles, BorderLayout.CENTER);
        // The status chip sits to the right of the kicker and title.
        headRow.add(statusHolder, BorderLayout.EAST);
        editor.add(headRow, BorderLayout.NORTH);

        JPanel form = column();

        // -- Shown while the selected start script has changes to check.
        changedBanner = new GlassCard(theme, new BorderLayout(10, 0), 12).accent(theme.amber);
        changedBanner.setName("startChanged");
        changedText = wrap("", "startChangedText", theme.text);
        changedBanner.add(changedText, BorderLayout.CENTER);
        JButton checkIt = Ghost.style(new JButton("Check it…"), theme);
        checkIt.setName("startCheck");
        checkIt.setForeground(theme.amber);
        // Asks for approval of what changed without turning the script on afterwards.
        checkIt.addActionListener(e -> checkStart());
        // Keeps the button at its own size.
        JPanel checkHolder = new JPanel(new GridBagLayout());
        checkHolder.setOpaque(false);
        checkHolder.add(checkIt);
        changedBanner.add(checkHolder, BorderLayout.EAST);
        // Hidden at first; read shows it only while manager.banner returns text for a script that
        // runs on start.
        changedBanner.setVisible(false);
        form.add(left(changedBanner));
        notCompared = wrap("", "startNotCompared", theme.amber);
        notCompared.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        // Shown by read only when the last check lists something it did not compare, one item per
        // line.
        notCompared.setVisible(false);
        form.add(left(notCompared));
        // Shown and hidden together with the banner.
        JPanel changedGap = new JPanel();
        changedGap.setOpaque(false);
        changedGap.setName("startChangedGap");
        changedGap.setPreferredSize(new Dimension(0, 12));
        changedGap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
        // Starts hidden with the banner; read finds it by this name and flips it whenever the
        // banner flips.
        changedGap.setVisible(false);
        form.add(left(changedGap));

        alias = field("alias");
        program = field("program");
        // Three visible rows; each line of text becomes one argument in command().
        args = new JTextArea(3, 20);
        styleText(args, "args");
        folder = field("folder");

        form.add(left(caption("Name (the phone sees it only if you allow phone control)")));
        form.add(left(alias));
        form.add(Box.createVerticalStrut(8));
        form.add(left(caption("Program")));
        JPanel programRow = new JPanel(new BorderLayout(6, 0));
        programRow.setOpaque(false);
        programRow.add(program, BorderLayout.CENTER);
        JButton browse = Ghost.style(new JButton("Browse…"), theme);
        browse.setName("browse");
        // The program field gets a file chooser limited to files.
        browse.addActionListener(e -> browse(program, false));
        programRow.add(browse, BorderLayout.EAST);
        form.add(left(programRow));
        form.add(Box.createVerticalStrut(8));
        form.add(left(caption("Arguments, one per line")));
        // The argument area scrolls in both directions, with thin bars and no border.
        JScrollPane argsScroll = new JScrollPane(args);
        argsScroll.setBorder(BorderFactory.createEmptyBorder());
        ThinScrollBar.apply(argsScroll.getVerticalScrollBar(), theme);
        ThinScrollBar.apply(argsScroll.getHorizontalScrollBar(), theme);
        form.add(left(argsScroll));
        form.add(Box.createVerticalStrut(8));
        form.add(left(caption("Working folder (optional, a full path)")));
        form.add(left(folder));

        // -- What it does, and how often it runs.
        form.add(Box.createVerticalStrut(8));
        // The description is saved through setRun, separately from the name, command and folder.
        about = field("about");
        form.add(left(caption("What it does, in plain words (shown on the phone too if you allow it)")));
        form.add(left(about));
        form.add(Box.createVerticalStrut(8));
        // A narrow numeric field; 0 keeps it running until it is stopped.
        every = field("every");
        // Five columns instead of field()'s twenty narrows the preferred width; the maximum width
        // stays unlimited.
        every.setColumns(5);
        every.setToolTipText(REPEAT_TIP);
        limit = field("limit");
        limit.setColumns(5);
        limit.setToolTipText(LIMIT_TIP);
        // The two sit on one line.
        JPanel runRow = new JPanel(new GridLayout(1, 2, 10, 0));
        runRow.setOpaque(false);
        JPanel repeatCol = column();
        repeatCol.add(left(caption("Repeat every (minutes)")));
        repeatCol.add(left(every));
        JPanel limitCol = column();
        limitCol.add(left(caption("Time limit a run (minutes)")));
        limitCol.add(left(limit));
        runRow.add(repeatCol);
        runRow.add(limitCol);
        // Pins the row's maximum height to its preferred height so the vertical BoxLayout of the
        // form does not stretch it.
        runRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, runRow.getPreferredSize().height));
        form.add(left(runRow));
        form.add(Box.createVerticalStrut(4));
        form.add(left(wrap("Repeat every 0 keeps it running.", "repeatNote", theme.textFaint)));
        form.add(Box.createVerticalStrut(6));
        form.add(left(wrap(NO_SHELL, "noShell", theme.textFaint)));
        form.add(Box.createVerticalStrut(12));

        // -- Run when Stintmon starts.
        GlassCard bootCard = new GlassCard(theme, new BorderLayout(10, 0), 12).accent(theme.green);
        boot = new Toggle(theme, "Run when Stintmon starts");
        boot.setName("boot");
        // Turning it on asks first through setBoot; turning it off saves at once.
        boot.addActionListener(e -> setBoot(boot.isSelected()));
        JPanel bootText = column();
        bootText.add(left(label("Run when Stintmon starts", "bootTitle", theme.text, Font.BOLD, 13.5f)));
        bootText.add(left(wrap("Runs this automatically each time Stintmon opens, including when"
                + " you sign in to Windows if 'Start with Windows' is on. Only turn this on for"
                + " programs you trust.",
                "bootText", theme.textDim)));
        bootCard.add(bootText, BorderLayout.CENTER);
        bootCard.add(boot, BorderLayout.EAST);
        form.add(left(bootCard));
        form.add(Box.createVerticalStrut(10));

        // -- Phone control for this script.
        GlassCard phoneCard = new GlassCard(theme, new BorderLayout(10, 0), 12).accent(theme.violet);
        allowPhone = new Toggle(theme, "Allow phone control");
        allowPhone.setName("allowPhone");
        // Saves the new permission for the selected script straight away.
        allowPhone.addActionListener(e -> setAllowPhone(allowPhone.isSelected()));
        JPanel phoneText = column();
        phoneText.add(left(label("Allow phone control", null, theme.text, Font.BOLD, 13.5f)));
        phoneText.add(left(wrap(ALLOW_TEXT, "allowText", theme.textDim)));
        phoneCard.add(phoneText, BorderLayout.CENTER);
        phoneCard.add(allowPhone, BorderLayout.EAST);
        form.add(left(phoneCard));
        form.add(Box.createVerticalStrut(12));
        // With LOG_LINES at 20 the caption reads "Log (the last 20 lines, kept on this PC)".
        form.add(left(caption("Log (the last " + LOG_LINES + " lines, kept on this PC)")));
        // Read-only, monospaced and line-wrapped; read fills it from the end of the script's log.
        log = new JTextArea(7, 20);
        styleText(log, "log");
        log.setEditable(false);
        log.setFont(Theme.mono(12f));
        log.setLineWrap(true);
        JScrollPane logScroll = new JScrollPane(log);
        logScroll.setBorder(BorderFactory.createEmptyBorder());
        ThinScrollBar.apply(logScroll.getVerticalScrollBar(), theme);
        form.add(left(logScroll));
        form.add(Box.createVerticalStrut(10));
        // Validation and save errors appear here in red; loadForm and a successful setOn clear it
        // back to a space.
        problem = label(" ", "problem", theme.red, Font.PLAIN, 12.5f);
        form.add(left(problem));
        editor.add(form, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        // The filled main button; its label follows the editor's state.
        save = new Primary("Save", theme);
        save.setName("save");
        save.addActionListener(e -> save());
        run = Ghost.style(new JButton("Start"), theme);
        run.setName("run");
        // Starts or stops the selected script depending on its current state, not on its stored on
        // flag.
        run.addActionListener(e -> startOrStop());
        remove = Ghost.style(new JButton("Remove"), theme);
        remove.setName("remove");
        remove.addActionListener(e -> remove());
        actions.add(save);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(run);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(remove);
        editor.add(actions, BorderLayout.SOUTH);

        // Reports EDITOR_WIDTH as its preferred width and the editor's height, which is what
        // SideOrBelow reads for the right column.
        JPanel editorSlot = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(EDITOR_WIDTH, super.getPreferredSize().height);
            }
        };
        editorSlot.setOpaque(false);
        // Placed at the north so the editor keeps its own height instead of filling the whole
        // slot.
        editorSlot.add(editor, BorderLayout.NORTH);

        // SideOrBelow ignores add constraints and places only the two components it was built
        // with.
        JPanel body = new JPanel(new SideOrBelow(rail, editorSlot));
        body.setOpaque(false);
        body.setName("scriptsBody");
        body.add(rail);
        body.add(editorSlot);
        add(body, BorderLayout.CENTER);

        JPanel foot = column();
        foot.setName("scriptsFoot");
        JPanel refreshRow = row(FlowLayout.LEFT);
        refreshRow.setName("scriptsRefreshRow");
        JButton refresh = Ghost.style(new JButton("Compare again"), theme);
        refresh.setName("scriptsRefresh");
        refresh.setForeground(theme.text);
        // "Compare again" runs opened, which checks every script again and redraws.
        refresh.addActionListener(e -> opened());
        refresh.setVisible(true);
        // Empty until opened finds something to compare; then it shows the time of that
        // comparison.
        checkedLabel = label("", "scriptsChecked", theme.textDim, Font.PLAIN, 12f);
        checkedLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        checkedLabel.setVisible(true);
        refreshRow.add(refresh);
        refreshRow.add(checkedLabel);
        refreshRow.setVisible(true);
        foot.add(left(refreshRow));
        JTextArea checkLimit = wrap(
                "Stintmon notices changes to the program and the files named on its command line."
                        + " It doesn't notice changes to files those load, like imports or settings files.",
                "scriptsCheckLimit", theme.textDim);
        checkLimit.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        foot.add(left(checkLimit));
        JTextArea footer = wrap("Scripts and programs you add run on this PC with your permissions."
                + " We don't review them.", "scriptsFooter", theme.textDim);
        footer.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        foot.add(left(footer));
        add(foot, BorderLayout.SOUTH);

        // The first script is open by default.
        List<ScriptBook.Script> first = manager.list();
        // The first listed script is open; with no scripts the blank editor is.
        selected = first.isEmpty() ? null : first.get(0).id();
        // The form must be filled before read runs, because read sets the buttons and toggles but
        // never the fields.
        loadForm();
        reload();
    }

    /** Compares the files again, shows when if anything was compared, and redraws. */
    void opened() {
        // checkAll's result decides the label: zero clears it, anything else shows the current
        // time in the US "h:mm a" form, such as "2:05 PM", wrapped by StartWords.comparedAt.
        checkedLabel.setText(manager.checkAll() == 0
                ? ""
                : StartWords.comparedAt(DateTimeFormatter.ofPattern("h:mm a", Locale.US)
                        .format(ZonedDateTime.now(zone))));
        // Redraws after the check so the change banners reflect what was just compared.
        reload();
    }

    void reload() {
        // Called last by every action on this tab; the work itself is done in read, run through
        // KeepFocus.over with this panel.
        KeepFocus.over(this, this::read);
    }

    private void read() {
        List<ScriptBook.Script> scripts = manager.list();
        // A selected script that is no longer in the list, for example removed from elsewhere,
        // drops the editor back to a blank new script.
        if (selected != null && find(scripts, selected) == null) {
            selected = null;
            loadForm();
        }

        // StringBuilder.append of a null Integer writes "null", so with no selection and two
        // scripts the key reads "null|<script 1><state 1>|<script 2><state 2>"; changing the
        // selection alone also rebuilds the rows, because the open row's highlight depends on it.
        StringBuilder k = new StringBuilder().append(selected);
        for (ScriptBook.Script s : scripts) {
            k.append('|').append(s).append(manager.state(s.id()));
        }
        boolean rowsChanged = !k.toString().equals(shownRows);
        shownRows = k.toString();

        // The tab's chip and the bulk control. The chip states the posture; the button turns it
        // all on or all off.
        controlHolder.removeAll();
        long allowed = scripts.stream().filter(ScriptBook.Script::allowPhone).count();
        // all is false for an empty list, so with three scripts and two allowed the button offers
        // "All on phone…"; with no scripts it is also disabled.
        boolean all = !scripts.isEmpty() && allowed == scripts.size();
        allOnPhone.setText(all ? ALL_OFF_PHONE : ALL_ON_PHONE);
        allOnPhone.setEnabled(!scripts.isEmpty());
        allOnPhone.setToolTipText(all ? "Take every script off the phone" : "Show every script on the phone");
        // The chip text counts allowed scripts, e.g. 1 allowed gives "Phone control on · 1
        // script", while the on or off choice comes from phoneControlOn.
        Chip chip = manager.phoneControlOn()
                ? new Chip("Phone control on · " + allowed + (allowed == 1 ? " script" : " scripts"),
                        theme.amber, true, 12.5f)
                : new Chip(NO_CONTROL, theme.green, true, 12.5f);
        chip.setName("phoneControl");
        chip.setToolTipText(manager.phoneControlOn() ? CONTROL_TIP : NO_CONTROL_TIP);
        controlHolder.add(chip);
        boolean editsOn = manager.phoneEditsOn();
        phoneEdits.setText(editsOn ? EDITS_STOP : EDITS_ALLOW);
        phoneEdits.setToolTipText(editsOn ? EDITS_ON_TIP : EDITS_TIP);
        // The edits chip only appears while edits are on, after a 6-pixel gap.
        if (editsOn) {
            Chip edits = new Chip("Phone edits on", theme.amber, true, 12.5f);
            edits.setName("phoneEditsOn");
            edits.setToolTipText(EDITS_ON_TIP);
            controlHolder.add(Box.createHorizontalStrut(6));
            controlHolder.add(edits);
        }

        // Rebuild the list only when it changed, so a poll never disturbs an interaction.
        if (rowsChanged) {
            rows.removeAll();
            if (scripts.isEmpty()) {
                rows.add(left(wrap(EMPTY, "empty", theme.textDim)));
            }
            for (ScriptBook.Script s : scripts) {
                rows.add(left(row(s)));
            }
        }

        // The selected script from this pass's list, or null for a new one.
        ScriptBook.Script shown = selected == null ? null : find(scripts, selected);
        // Only scripts that run on start get a change banner; an empty string means nothing to
        // check.
        String banner = shown != null && shown.boot() ? manager.banner(shown.id()) : "";
        boolean changed = !banner.isEmpty();
        changedText.setText(banner);
        StartCheck.Look look = shown == null ? null : manager.lastLook(shown.id());
        // No last look means nothing to report as not compared.
        List<String> gaps = look == null ? List.of()
                : StartCheck.notCompared(look);
        notCompared.setText(String.join("\n", gaps));
        notCompared.setVisible(!gaps.isEmpty());
        // The banner and its named gap in the form are flipped only when the banner's visibility
        // actually changes.
        if (changedBanner.isVisible() != changed) {
            changedBanner.setVisible(changed);
            for (Component c : changedBanner.getParent().getComponents()) {
                if ("startChangedGap".equals(c.getName())) {
                    c.setVisible(changed);
                }
            }
        }

        // The start card is refreshed on every pass, with its own key.
        reloadStart();

        // The editor.
        statusHolder.removeAll();
        // A new script has no id yet, so the toggles, Start, Remove and the log are all disabled
        // or cleared.
        if (shown == null) {
            kicker.setText("NEW SCRIPT · PC ONLY");
            editTitle.setText("Add a script");
            save.setText("Add script");
            allowPhone.setSelected(false);
            allowPhone.setEnabled(false);
            allowPhone.setToolTipText("Add the script first");
            boot.setSelected(false);
            boot.setEnabled(false);
            boot.setToolTipText("Add the script first");
            run.setEnabled(false);
            run.setText("Start");
            remove.setEnabled(false);
            log.setText("");
        } else {
            ScriptRunner.State state = manager.state(shown.id());
            kicker.setText("EDITING · PC ONLY");
            editTitle.setText(shown.alias());
            statusHolder.add(status(state, "editStatus"));
            // on() counts RUNNING and WAITING as running, so a repeating script between runs shows
            // "Stop" and saving it reads "Save & restart".
            boolean running = on(state);
            save.setText(running ? "Save & restart" : "Save");
            allowPhone.setEnabled(true);
            allowPhone.setSelected(shown.allowPhone());
            allowPhone.setToolTipText("Allow phone control");
            boot.setEnabled(true);
            boot.setSelected(shown.boot());
            boot.setToolTipText("Run when Stintmon starts");
            run.setEnabled(true);
            run.setText(running ? "Stop" : "Start");
            remove.setEnabled(true);
            try {
                String tail = String.join("\n", manager.tail(shown.id(), LOG_LINES));
                // The log is only set when the joined tail differs from what is shown, avoiding a
                // text reset on each poll.
                if (!tail.equals(log.getText())) {
                    log.setText(tail);
                }
            } catch (IOException e) {
                log.setText("The log could not be read.");
            }
        }

        // The watch list under the scripts.
        reloadWatch();

        // The audit log, rebuilt only when its lines or the scripts changed.
        List<String> lines;
        try {
            lines = manager.auditLines(AUDIT_LINES);
        } catch (IOException e) {
            // A read failure is treated as no lines, so the card shows AUDIT_EMPTY.
            lines = List.of();
        }
        // The scripts are part of the key because auditRow shows each script's current name;
        // renaming a script redraws the log.
        String ak = lines + "|" + scripts;
        if (ak.equals(shownAudit)) {
            // Even when the audit card is unchanged, earlier sections may have changed, so layout
            // and paint still run before returning.
            revalidate();
            repaint();
            return;
        }
        shownAudit = ak;
        audit.removeAll();
        if (lines.isEmpty()) {
            audit.add(left(wrap(AUDIT_EMPTY, "auditEmpty", theme.textDim)));
        }
        for (int i = 0; i < lines.size(); i++) {
            audit.add(left(auditRow(lines.get(i), scripts, i)));
        }
        revalidate();
        repaint();
    }

    /** Runs watch-list work on the calling thread instead of its own. */
    void runInPlace() {
        // After this, watchSetOn, watchUse and watchCheck call the manager synchronously; the
        // redraw is still queued through invokeLater.
        this.work = Runnable::run;
    }

    /** Redraws the watch card when the list's view or the note changed. */
    private void reloadWatch() {
        WatchBoard.View v = manager.watch().view();
        // The key joins the view's text form and the note, so a new result or a new note redraws
        // the card.
        String k = v + "|" + watchNote;
        if (k.equals(shownWatch)) {
            return;
        }
        shownWatch = k;
        watchBody.removeAll();
        // Without a chosen list only the help text is shown; rows and problems are skipped.
        if (!v.chosen()) {
            watchBody.add(left(wrap(WATCH_EMPTY, "watchEmpty", theme.textDim)));
            return;
        }
        // A checkedAt of 0 shows "checking…"; otherwise the time is formatted as "h:mm a" in the
        // panel's zone, e.g. "checked 9:04 AM".
        String when = v.checkedAt() == 0
                ? "checking…"
                : "checked " + DateTimeFormatter.ofPattern("h:mm a", java.util.Locale.US)
                        .format(java.time.Instant.ofEpochMilli(v.checkedAt()).atZone(zone));
        watchBody.add(left(label(
                "From " + v.listName() + " · " + when, "watchFrom", theme.textFaint, Font.PLAIN, 12f)));
        // One row per seen entry, then any problems with the list in red, then the note.
        for (int i = 0; i < v.seen().size(); i++) {
            watchBody.add(left(watchRow(v.seen().get(i), i)));
        }
        for (String problem : v.problems()) {
            watchBody.add(left(label(problem, "watchProblem", theme.red, Font.PLAIN, 12f)));
        }
        if (!watchNote.isEmpty()) {
            watchBody.add(left(wrap(watchNote, "watchNote", watchNoteBad ? theme.red : theme.textDim)));
        }
    }

    private JComponent watchRow(WatchProbe.Seen seen, int i) {
        // A reflowing row whose index i names each of its parts, so they can be found by name.
        JPanel card = new FitPanel(new WrapRow(4));
        card.setName("watch:" + i);
        card.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 2));

        JPanel text = column();
        String name = seen.entry().value();
        text.add(left(label(name, "watchName:" + i, theme.text, Font.PLAIN, 13f)));

        // The switch expression has no default, so it covers each of the three kinds, TASK, SCRIPT
        // and FOLDER.
        String kind = switch (seen.entry().kind()) {
            case TASK -> "Scheduled task";
            case SCRIPT -> "Program";
            case FOLDER -> "Folder";
        };
        // The meta line joins the kind, the entry's note, the last run as "MMM d, h:mm a" and the
        // result text with " · ", each part only when present.
        String meta = kind + (seen.entry().note().isEmpty() ? "" : " · " + seen.entry().note());
        String detail = seen.resultText();
        if (seen.lastRunMillis() != null) {
            meta += " · last run " + DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
                    .format(Instant.ofEpochMilli(seen.lastRunMillis()).atZone(zone));
        }
        if (!detail.isEmpty()) {
            meta += " · " + detail;
        }
        // The meta line turns red when the result text starts with "Last run failed".
        JTextArea metaText = wrap(meta, "watchInfo:" + i,
                detail.startsWith("Last run failed") ? theme.red : theme.textFaint);
        metaText.setFont(Theme.font(Font.PLAIN, 11.5f));
        text.add(left(metaText));
        card.add(text);
        card.add(Box.createHorizontalStrut(12));

        // Running is green, disabled amber, not found red, and every other status dim.
        Color tone = switch (seen.status()) {
            case RUNNING -> theme.green;
            case DISABLED -> theme.amber;
            case NOT_FOUND -> theme.red;
            default -> theme.textDim;
        };
        Chip chip = new Chip(seen.statusText(), tone, true, 12f);
        chip.setName("watchStatus:" + i);
        // Gives assistive technology the entry and its status in one string.
        chip.getAccessibleContext().setAccessibleName(name + ": " + seen.statusText());

        List<JComponent> rights = new ArrayList<>();
        // The name the phone shows it under, when the owner has shown it to the phone.
        String onPhone = manager.watch().phoneLabel(seen.entry());
        // The violet phone chip appears only while the entry has a phone label.
        if (onPhone != null) {
            Chip shared = new Chip("Phone: " + onPhone, theme.violet, false, 11f);
            shared.setName("watchOnPhone:" + i);
            shared.setToolTipText("Shown on your phone as \"" + onPhone
                    + "\": its state and last run only.");
            rights.add(shared);
        }
        // The same button either asks for a phone name or hides the entry again.
        JButton show = Ghost.style(
                new JButton(onPhone == null ? "Show on phone..." : "Hide from phone"), theme);
        show.setName("watchPhone:" + i);
        show.setToolTipText(onPhone == null
                ? "Off by default. Give it a name for the phone; the phone sees only that name, the"
                + " state and the last run, never the task, program or folder."
                : "The phone stops showing it.");
        // The row index is passed so watchPhone can number a default name.
        show.addActionListener(e -> watchPhone(seen.entry(), i));
        rights.add(show);
        rights.add(chip);
        // A scheduled task can be turned on or off here.
        if (seen.entry().kind() == WatchList.Kind.TASK && switchable(seen.status())) {
            // Any of those states except DISABLED counts as on.
            boolean on = seen.status() != WatchProbe.Status.DISABLED;
            Toggle sw = new Toggle(theme, (on ? "Turn off " : "Turn on ") + name);
            sw.setName("watchOn:" + i);
            sw.setSelected(on);
            sw.setToolTipText(on
                    ? "On: Windows runs it on its schedule. Click to turn it off (asks first)."
                    : "Off: Windows won't run it. Click to turn it on (asks first).");
            // The toggle itself is passed, so watchSetOn can put it back or disable it.
            sw.addActionListener(e -> watchSetOn(name, sw.isSelected(), sw));
            rights.add(sw);
        }
        rights(card, 8, rights);
        return card;
    }

    /** Shows a watched item to the phone under a name of the owner's choosing, or takes it away. */
    void watchPhone(WatchList.Entry entry, int index) {
        // A label already set means this call hides the entry; only an unlabelled entry prompts
        // for a name.
        String existing = manager.watch().phoneLabel(entry);
        String name;
        if (existing == null) {
            // The suggested name is the entry's note if LinkPayload.isAlias accepts it, otherwise
            // "Watcher " and the 1-based place, so index 2 suggests "Watcher 3".
            String base = entry.note().isEmpty() ? "Watcher " + (index + 1) : entry.note();
            String typed = askText.apply("Name it for your phone. The phone sees only this name,"
                    + " whether it is running and when it last ran: never the task, program or folder.",
                    LinkPayload.isAlias(base) ? base : "Watcher " + (index + 1));
            // Cancelling the prompt leaves everything as it was.
            if (typed == null) {
                return;
            }
            name = typed.strip();
        } else {
            name = null;
        }
        try {
            // A null name removes the phone label; a name the watch board rejects comes back as an
            // IllegalArgumentException whose message is shown in red.
            manager.watch().setPhoneLabel(entry, name);
            watchNote = name == null
                    ? "No longer shown on the phone."
                    : "Shown on the phone as \"" + name + "\".";
            watchNoteBad = false;
        } catch (IllegalArgumentException e) {
            watchNote = e.getMessage();
            watchNoteBad = true;
        } catch (IOException e) {
            watchNote = "Could not save that.";
            watchNoteBad = true;
        }
        // Clearing the key forces the card to redraw even if the view text came out the same.
        shownWatch = null;
        manager.watchChanged();
        reload();
    }

    /** Whether the on/off switch appears for a task in this state. */
    private static boolean switchable(WatchProbe.Status status) {
        // READY, QUEUED, RUNNING and DISABLED get a switch; any other status, such as NOT_FOUND,
        // gets none.
        return status == WatchProbe.Status.READY
                || status == WatchProbe.Status.QUEUED
                || status == WatchProbe.Status.RUNNING
                || status == WatchProbe.Status.DISABLED;
    }

    /** Turns a scheduled task on or off after asking, off the event thread. */
    void watchSetOn(String name, boolean on, Toggle slot) {
        // The question names the task and says what turning it on or off does.
        String what = on
                ? "Turn on the scheduled task \"" + name + "\"? Windows runs it again on its own"
                + " schedule."
                : "Turn off the scheduled task \"" + name + "\"? Windows keeps it but won't run it"
                + " until you turn it on again. A run in progress keeps going. Nothing is edited"
                + " or deleted.";
        // The toggle has already flipped on click, so a refusal sets it back to its old value.
        if (!confirm.test(what)) {
            // Put the switch back where it was.
            slot.setSelected(!on);
            return;
        }
        // Disabled until the result arrives; the redraw then replaces it with a fresh switch.
        slot.setEnabled(false);
        work.execute(() -> {
            // The task change runs on the work executor, and only the result is handed back to the
            // event thread.
            WatchSwitch.Outcome outcome = manager.setTaskOn(name, on);
            SwingUtilities.invokeLater(() -> {
                watchNote = outcome.text(name, on);
                // Only DONE counts as success; every other outcome shows its text in red.
                watchNoteBad = outcome != WatchSwitch.Outcome.DONE;
                shownWatch = null;
                reload();
            });
        });
    }

    private void watchChoose() {
        // The chooser opens at the list already in use, if any.
        Path current = manager.watch().list();
        JFileChooser fc = DarkStyle.chooser(current == null ? null : current.toFile(), theme);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(new FileNameExtensionFilter("Text list (.txt)", "txt"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            watchUse(fc.getSelectedFile().toPath());
        }
    }

    /** Uses the given list, or none for {@code null}; read off the event thread. */
    void watchUse(Path path) {
        // The note is cleared first, so an old outcome does not outlive a list change.
        watchNote = "";
        work.execute(() -> {
            try {
                // A null path clears the list; a read error is dropped here and the redraw shows
                // whatever view the board then holds.
                manager.watch().choose(path);
            } catch (IOException e) {
                // Ignored; the card is redrawn either way.
            }
            SwingUtilities.invokeLater(this::reload);
        });
    }

    void watchCheck() {
        work.execute(() -> {
            // The check runs off the event thread, then the card is redrawn on it.
            manager.watch().check();
            SwingUtilities.invokeLater(this::reload);
        });
    }

    private JComponent row(ScriptBook.Script s) {
        // selected is checked for null first, because comparing the Integer with an int unboxes
        // it.
        boolean open = selected != null && selected == s.id();
        // RowPanel paints the violet highlight when the row is the one being edited.
        JPanel card = new RowPanel(open);
        card.setName("row:" + s.id());
        card.setLayout(new WrapRow(4));
        card.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 10));

        JPanel text = column();
        // The name is a flat button, so keyboard users can open the script for editing too.
        JButton alias = PlainText.of(Ghost.flat(new JButton(s.alias()), theme));
        alias.setName("edit:" + s.id());
        alias.setFont(Theme.font(Font.BOLD, 14f));
        alias.setBorder(BorderFactory.createEmptyBorder());
        alias.getAccessibleContext().setAccessibleDescription("Edit " + s.alias());
        alias.addActionListener(e -> select(s.id()));
        text.add(left(alias));
        // For a repeating script the line reads, for instance, "sync.exe  · every 15 min";
        // otherwise just the program's file name.
        JLabel program = label(programName(s) + (s.repeats() ? "  · every " + s.every() + " min" : ""),
                "program:" + s.id(), theme.textFaint, Font.PLAIN, 11.5f);
        program.setFont(Theme.mono(11f));
        text.add(left(program));
        // What it is for, under the name, when the owner has said.
        if (s.about() != null) {
            JLabel about = label(s.about(), "about:" + s.id(), theme.textDim, Font.PLAIN, 12f);
            about.setToolTipText(s.about());
            text.add(left(about));
        }
        // A fixed text width, scaled by TextSize, keeps every row's chips starting at the same
        // place; the height follows the content.
        text.setPreferredSize(new Dimension(TextSize.px(220), text.getPreferredSize().height));
        card.add(text);
        card.add(Box.createHorizontalStrut(12));

        // The status chip, then the phone chip, then the start chip when the script runs on start,
        // 8 pixels apart.
        List<JComponent> chips = new ArrayList<>();
        chips.add(status(manager.state(s.id()), "status:" + s.id()));
        Chip phonePerm = s.allowPhone()
                ? new Chip("Phone allowed", theme.violet, false, 12f)
                : new Chip("PC only", theme.textDim, false, 12f);
        phonePerm.setName("phone:" + s.id());
        phonePerm.setToolTipText(s.allowPhone() ? CONTROL_TIP : "Only this PC can turn it on or off.");
        chips.add(phonePerm);
        if (s.boot()) {
            Chip boot = new Chip("Runs when Stintmon starts", theme.green, false, 12f);
            boot.setName("bootChip:" + s.id());
            boot.setToolTipText("Runs this automatically each time Stintmon opens, including when"
                    + " you sign in to Windows if 'Start with Windows' is on. Only turn this on for"
                    + " programs you trust.");
            chips.add(boot);
        }
        for (int i = 0; i < chips.size(); i++) {
            if (i > 0) {
                card.add(Box.createHorizontalStrut(8));
            }
            card.add(chips.get(i));
        }
        card.add(Box.createHorizontalStrut(12));

        // The switch shows the stored on flag, and toggling it saves through setOn at once.
        Toggle on = new Toggle(theme, (s.on() ? "Turn off " : "Turn on ") + s.alias());
        on.setName("on:" + s.id());
        on.setSelected(s.on());
        on.addActionListener(e -> setOn(s.id(), on.isSelected()));
        card.add(WrapRow.right(on));

        // A click anywhere on the row opens it in the editor.
        card.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                select(s.id());
            }
        });
        card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return card;
    }

    private Chip status(ScriptRunner.State state, String name) {
        String text;
        Color tone;
        switch (state.phase()) {
            case RUNNING:
                text = "Running";
                tone = theme.green;
                break;
            case WAITING:
                // Waiting shows the next run as "HH:mm" in the panel's zone, e.g. "Waiting · next
                // 14:30".
                text = "Waiting · next " + java.time.Instant.ofEpochMilli(state.nextRun())
                        .atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT));
                // Violet while the last run had no problem and exited with 0 or no code; amber
                // otherwise.
                tone = state.problem() == null && (state.exitCode() == null || state.exitCode() == 0)
                        ? theme.violet : theme.amber;
                break;
            case FAILED:
                text = "Could not start";
                tone = theme.red;
                break;
            case ENDED:
                text = state.text();
                // An ended run is dim only with exit code 0; a null or non-zero code is amber.
                tone = state.exitCode() != null && state.exitCode() == 0
                        ? theme.textDim : theme.amber;
                break;
            default:
                // Any other phase is shown as stopped.
                text = "Stopped";
                tone = theme.textDim;
        }
        Chip c = new Chip(text, tone, true, 12f);
        c.setName(name);
        // The tooltip holds the state's full text.
        c.setToolTipText(state.text(zone, true));
        return c;
    }

    private static boolean on(ScriptRunner.State s) {
        // RUNNING and WAITING both count as on; ENDED, FAILED and the rest do not.
        return s.phase() == ScriptRunner.Phase.RUNNING || s.phase() == ScriptRunner.Phase.WAITING;
    }

    /**
     * One tab-separated line of the audit log as a row; a line with fewer than four fields is
     * shown as it is.
     */
    private JComponent auditRow(String line, List<ScriptBook.Script> scripts, int index) {
        // Splitting at most four ways keeps any tab inside the last field, so the result text
        // stays whole.
        String[] f = line.split("\t", 4);
        JPanel row = new FitPanel(new WrapRow(2));
        row.setName("audit:" + index);
        row.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 2));
        if (f.length < 4) {
            row.add(label(line, null, theme.textDim, Font.PLAIN, 12f));
            return row;
        }
        // Fields are time, who, object and result; a line "<instant>\tphone\tscript 4\tturned on"
        // shows the time, "phone", script 4's current name and a green chip.
        JLabel time = label(when(f[0]), null, theme.textFaint, Font.PLAIN, 12f);
        time.setFont(Theme.mono(12f));
        row.add(time);
        row.add(Box.createHorizontalStrut(14));
        row.add(label(f[1], null, theme.textDim, Font.PLAIN, 12.5f));
        row.add(Box.createHorizontalStrut(14));
        row.add(label(scriptName(f[2], scripts), null, theme.text, Font.PLAIN, 12.5f));
        row.add(Box.createHorizontalStrut(14));
        String result = f[3];
        // "turned on, but didn't start: " is checked before the plain "turned on" prefix it begins
        // with, so it stays red instead of green.
        Color c = (result.startsWith("refused") || result.startsWith("turned on, but didn't start: "))
                ? theme.red : result.startsWith("turned on") ? theme.green
                : result.contains("phone control") ? theme.violet : theme.textDim;
        row.add(WrapRow.right(new Chip(result, c, false, 11.5f).wraps()));
        return row;
    }

    /** "09:04" for today, "3 Jul 09:04" otherwise; the text as it is when it is not an instant. */
    private String when(String iso) {
        try {
            // Instant.parse takes an ISO-8601 instant; any parse error is a RuntimeException and
            // returns the text unchanged.
            ZonedDateTime at = Instant.parse(iso).atZone(zone);
            // Today's entries show only "HH:mm", older ones the day and month too.
            String pattern = at.toLocalDate().equals(LocalDate.now(zone)) ? "HH:mm" : "d MMM HH:mm";
            return at.format(DateTimeFormatter.ofPattern(pattern, Locale.ROOT));
        } catch (RuntimeException e) {
            return iso;
        }
    }

    /** "script 4" → the script's current name, "script 0" → all scripts; an unknown id passes through. */
    private static String scriptName(String object, List<ScriptBook.Script> scripts) {
        // Objects other than "script <n>" are shown as they are.
        if (!object.startsWith("script ")) {
            return object;
        }
        try {
            int id = Integer.parseInt(object.substring("script ".length()));
            // Id 0 stands for a change to every script at once.
            if (id == 0) {
                return "all scripts";
            }
            ScriptBook.Script s = find(scripts, id);
            // "script 9" with no script 9 in the list stays "script 9".
            return s == null ? object : s.alias();
        } catch (NumberFormatException nfe) {
            return object;
        }
    }

    private static String programName(ScriptBook.Script s) {
        // An empty command gives an empty name.
        String first = s.command().isEmpty() ? "" : s.command().get(0);
        try {
            // On Windows "C:\Tools\sync.ps1" gives "sync.ps1"; a root path has no file name and is
            // shown whole, and an invalid path throws and is shown whole too.
            Path name = Path.of(first).getFileName();
            return name == null ? first : name.toString();
        } catch (RuntimeException e) {
            return first;
        }
    }

    private static ScriptBook.Script find(List<ScriptBook.Script> list, int id) {
        // Linear search by id; null when no script has it.
        for (ScriptBook.Script s : list) {
            if (s.id() == id) {
                return s;
            }
        }
        return null;
    }

    // -- The editor.

    /** Opens the editor for a saved script, or a blank one for a new one. */
    void select(Integer id) {
        // Setting the selection, filling the form and redrawing must go in this order, since read
        // reads the selection and never fills the form.
        this.selected = id;
        loadForm();
        reload();
    }

    private void loadForm() {
        // The script is looked up fresh, so the form shows the stored values rather than what was
        // typed.
        ScriptBook.Script s = selected == null ? null : find(manager.list(), selected);
        // Opening any script clears the previous error.
        problem.setText(" ");
        if (s == null) {
            alias.setText("");
            program.setText("");
            args.setText("");
            folder.setText("");
            about.setText("");
            // A new script starts with repeat and time limit both at 0.
            every.setText("0");
            limit.setText("0");
            return;
        }
        alias.setText(s.alias());
        program.setText(s.command().isEmpty() ? "" : s.command().get(0));
        // Starting the sublist at min(1, size) makes an empty command give no arguments instead of
        // an exception; ["py", "a.py", "-v"] puts "py" in the program field and "a.py" and "-v" on
        // two lines.
        args.setText(String.join("\n", s.command().subList(Math.min(1, s.command().size()), s.command().size())));
        folder.setText(s.folder() == null ? "" : s.folder());
        about.setText(s.about() == null ? "" : s.about());
        every.setText(String.valueOf(s.every()));
        limit.setText(String.valueOf(s.limit()));
    }

    /** Minutes from the form: 0 when empty, or {@code null} when not a whole number 0-1440. */
    private static Integer minutes(JTextField field) {
        // " 90 " gives 90 and "" gives 0; "-1", "abc" or anything above ScriptBook.MAX_MINUTES
        // gives null.
        String s = field.getText().strip();
        if (s.isEmpty()) {
            return 0;
        }
        try {
            int n = Integer.parseInt(s);
            return n < 0 || n > ScriptBook.MAX_MINUTES ? null : n;
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /** Assembles the command back: program first, then the argument lines. */
    List<String> command() {
        List<String> command = new ArrayList<>();
        // The program is always the first element, even when empty, so ScriptBook.problem can
        // report it.
        command.add(program.getText().strip());
        // The -1 limit keeps trailing empty lines, and a trailing "\r" from pasted Windows text is
        // removed; blank lines are dropped but other spaces are kept, so "a\r\n\r\n b" gives "a"
        // and " b".
        for (String line : args.getText().split("\n", -1)) {
            String arg = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            if (!arg.isBlank()) {
                command.add(arg);
            }
        }
        return command;
    }

    private void save() {
        String name = alias.getText().strip();
        List<String> command = command();
        String where = folder.getText().strip();
        String desc = about.getText().strip();
        Integer every = minutes(this.every);
        Integer limit = minutes(this.limit);
        // Either field failing minutes() stops the save with one message.
        if (every == null || limit == null) {
            problem.setText("Minutes must be a whole number 0-1440.");
            return;
        }
        if (every == 0) {
            // A time limit only applies to a script that repeats.
            limit = 0;
        }
        // A Script built from the form only for this check, with the switches off; it is not
        // stored.
        String problemText = ScriptBook.problem(new ScriptBook.Script(
                1, name, command, where.isEmpty() ? null : where, false, false,
                desc.isEmpty() ? null : desc, every, limit, false));
        if (problemText != null) {
            problem.setText(problemText);
            return;
        }
        try {
            if (selected == null) {
                // A new script becomes the selected one, so the editor stays on it after saving.
                selected = manager.add(name, command, where.isEmpty() ? null : where).id();
            } else {
                manager.edit(selected, name, command, where.isEmpty() ? null : where);
            }
            // The description, repeat and limit are written separately, and only when they changed.
            ScriptBook.Script edited = find(manager.list(), selected);
            // A null stored description compares as empty, so saving an empty description over
            // none does not call setRun.
            if (edited != null && (!desc.equals(edited.about() == null ? "" : edited.about())
                    || edited.every() != every || edited.limit() != limit)) {
                manager.setRun(selected, desc, every, limit);
            }
        } catch (IllegalArgumentException e) {
            problem.setText(e.getMessage());
            return;
        } catch (IOException e) {
            problem.setText("Could not save: the app's data folder could not be written.");
            return;
        }
        // Reloading the form shows the values as the manager stored them.
        loadForm();
        reload();
    }

    // -- Starting.

    /** Adds a starter script for a picked tool and opens it in the editor. */
    private void addStarter() {
        // A null choice means the dialog was cancelled.
        StarterDialog.Choice choice = starterAsk.get();
        if (choice == null) {
            return;
        }
        try {
            ScriptBook.Script added = Starters.add(
                    manager, choice.tool(), choice.folder(), starterCommand.apply(choice.tool()));
            reload();
            // Redrawn first so the new row exists, then opened in the editor.
            select(added.id());
        } catch (IllegalArgumentException e) {
            // Starter errors go under the list, since the editor may not show the new script.
            listNote.setText(e.getMessage());
        } catch (IOException e) {
            listNote.setText("Could not save: the app's data folder could not be written.");
        }
    }

    private void startOrStop() {
        if (selected != null) {
            // The current run state decides the direction: a running or waiting script is turned
            // off, anything else on.
            setOn(selected, !on(manager.state(selected)));
        }
    }

    private void setOn(int id, boolean value) {
        try {
            manager.setOn(id, value);
            // A successful change clears any earlier error.
            problem.setText(" ");
        } catch (IOException | IllegalArgumentException e) {
            problem.setText("Could not save the change.");
        }
        reload();
    }

    /**
     * Turns the selected script's run-on-start on or off. Turning it on asks for approval first,
     * because the script will then start on its own.
     */
    private void setBoot(boolean value) {
        if (selected == null) {
            return;
        }
        // The selection is unboxed once, before the prompts run.
        int id = selected;
        try {
            // Only turning it on asks; a refusal puts the toggle back to off and saves nothing.
            if (value && !confirm(id)) {
                this.boot.setSelected(false);
            } else {
                manager.setBoot(id, value);
            }
        } catch (IOException | IllegalArgumentException e) {
            problem.setText("Could not save the change.");
        }
        reload();
    }

    /**
     * Starts the given scripts: those that need no approval right away, the rest after asking. A
     * lone script is asked about alone; two or more together in {@link StartListConfirm}. Returns
     * whether any approved script was started.
     */
    boolean askStart(List<Integer> ids) {
        List<ScriptManager.Offer> pending = new ArrayList<>();
        List<Integer> start = new ArrayList<>();
        // Scripts whose offer needs nothing go to start; the rest wait for approval, and an id
        // with no offer is neither started nor asked about.
        for (int id : ids) {
            ScriptManager.Offer offer = manager.offer(id);
            if (offer == null || offer.need() != StartCheck.Need.NONE) {
                if (offer != null) {
                    pending.add(offer);
                }
            } else {
                start.add(id);
            }
        }
        // Scripts needing no approval start before any dialog appears; they do not count towards
        // the returned result.
        manager.runPicked(start);

        if (pending.size() == 1) {
            // A single pending script gets the one-script prompt and is turned on if approved.
            return askStart(pending.get(0).id(), true);
        }

        boolean any = false;
        boolean saved = true;
        List<ScriptManager.Offer> shown = pending;
        // Each round shows the offers still pending; approving can hand back a new offer, which is
        // asked about in the next round. Three pending with two ticked, one returning a new offer,
        // means a second round showing just that one.
        while (!shown.isEmpty()) {
            StartListConfirm.Answer answer = startAllConfirm.apply(List.copyOf(shown));
            // Closing the dialog stops all further rounds.
            if (answer == null) {
                break;
            }
            List<Integer> run = new ArrayList<>();
            List<ScriptManager.Offer> again = new ArrayList<>();
            for (ScriptManager.Offer offer : shown) {
                // Unticked scripts are left as they are.
                if (!answer.ids().contains(offer.id())) {
                    continue;
                }
                try {
                    ScriptManager.Offer rerun = manager.approve(offer, answer.noAsk());
                    if (rerun == null) {
                        run.add(offer.id());
                    } else {
                        again.add(rerun);
                    }
                } catch (IOException e) {
                    // A save failure is remembered and reported once at the end, while the other
                    // scripts in the round are still handled.
                    saved = false;
                } catch (IllegalArgumentException gone) {
                    // One script is gone; the rest of the set still gets its word.
                }
            }
            // Each round starts what it approved before the next dialog opens.
            manager.runPicked(run);
            any = any || !run.isEmpty();
            shown = again;
        }
        if (!saved) {
            problem.setText("Could not save the change.");
        }
        reload();
        return any;
    }

    /** Shows what is about to run for one script and asks for approval; returns whether it was given. */
    private boolean confirm(int id) throws IOException {
        ScriptManager.Offer offer = manager.offer(id);
        // Asks again for as long as approving hands back a new offer.
        while (offer != null) {
            StartConfirm.Answer answer = startConfirm.apply(offer.shown());
            if (answer == null) {
                // Closing the prompt refuses.
                return false;
            }
            // A null result means approval is complete; anything else is a new offer to show.
            offer = manager.approve(offer, answer.noAsk());
            if (offer == null) {
                return true;
            }
        }
        return false;
    }

    /** Shows what is waiting on the selected script's check and approves it on yes. */
    private void checkStart() {
        if (selected != null) {
            // Approves the pending change without turning the script on.
            askStart(selected, false);
        }
    }

    /**
     * Asks for approval of one script and, when asked to, turns it on afterwards. Returns whether
     * it was approved.
     */
    boolean askStart(int id, boolean startItAfterward) {
        // A script that no longer exists is not asked about and counts as not approved.
        if (find(manager.list(), id) == null) {
            return false;
        }
        boolean approved = false;
        try {
            approved = confirm(id);
            if (approved && startItAfterward) {
                // Turned on only after approval and only when the caller asked for it.
                manager.setOn(id, true);
            }
        } catch (IOException | IllegalArgumentException e) {
            problem.setText("Could not save the change.");
        }
        // Redrawn on every path, approved or not, failed or not.
        reload();
        return approved;
    }

    // -- The start order: programs that open when Stintmon does; drag a row to change it.

    // Rebuilds the card only on a change, so a poll never disturbs a drag in progress.
    private void reloadStart() {
        // Only scripts in the manager's start order appear here.
        List<ScriptBook.Script> starting = manager.startOrder();
        StringBuilder k = new StringBuilder();
        for (ScriptBook.Script s : starting) {
            // Each script adds "id:alias:program:wait", 'f' or 's' for after finish or after
            // start, and 'l' or 'n' for a time limit, so id 2 "Sync" waiting 30 after a limited
            // script finishes gives "2:Sync:sync.exe:30fl|"; the limit flag is included because
            // the next row's hint depends on it.
            k.append(s.id()).append(':').append(s.alias()).append(':').append(programName(s))
                    .append(':').append(manager.startWait(s.id()))
                    .append(manager.startWaitFinishes(s.id()) ? 'f' : 's')
                    .append(s.limit() > 0 ? 'l' : 'n').append('|');
        }
        // Hidden while nothing starts with Stintmon.
        boolean any = !starting.isEmpty();
        // Visibility is checked on every pass, even when the key is unchanged, and the named gap
        // in the rail follows the card.
        if (startCard.isVisible() != any) {
            startCard.setVisible(any);
            for (Component c : startCard.getParent().getComponents()) {
                if ("startGap".equals(c.getName())) {
                    c.setVisible(any);
                }
            }
        }
        if (k.toString().equals(shownStart)) {
            return;
        }
        shownStart = k.toString();
        // All rows are rebuilt together, since each row's text depends on its neighbour above.
        startRows.removeAll();
        for (int i = 0; i < starting.size(); i++) {
            startRows.add(left(startRow(starting, i)));
        }
        startRows.revalidate();
        startRows.repaint();
    }

    // A start row: a drag handle and its place, the name over the program, and when it starts.
    private JComponent startRow(List<ScriptBook.Script> starting, int i) {
        ScriptBook.Script s = starting.get(i);
        JPanel line = new JPanel(new BorderLayout(14, 0)) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                // Every row after the first draws a divider along its top edge.
                if (i > 0) {
                    g.setColor(theme.cardEdge);
                    g.drawLine(0, 0, getWidth(), 0);
                }
            }
        };
        line.setOpaque(false);
        line.setName("startRow:" + s.id());
        line.setBorder(BorderFactory.createEmptyBorder(10, 4, 10, 6));

        JPanel lead = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        lead.setOpaque(false);
        // The handle only starts and ends a drag; nothing moves until the release.
        JLabel handle = new JLabel(new Grip(theme));
        handle.setName("startHandle:" + s.id());
        handle.setToolTipText("Drag to change the order");
        handle.getAccessibleContext().setAccessibleName("Move " + s.alias());
        handle.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        handle.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 10));
        // The drop lands on the row the release is over.
        handle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Past the last row means last.
                Point at = SwingUtilities.convertPoint(handle, e.getPoint(), startRows);
                int to = starting.size() - 1;
                for (int k = 0; k < startRows.getComponentCount(); k++) {
                    Component c = startRows.getComponent(k);
                    if (at.y < c.getY() + c.getHeight()) {
                        to = k;
                        break;
                    }
                }
                // Dropping a row on its own place saves nothing.
                if (to != i) {
                    dropStart(s.id(), to);
                }
            }
        });
        lead.add(handle);
        // The place is shown 1-based, at a fixed width so names line up.
        JLabel index = label(String.valueOf(i + 1), "startPlace:" + s.id(), theme.green, Font.BOLD, 15f);
        index.setPreferredSize(new Dimension(TextSize.px(18), index.getPreferredSize().height));
        lead.add(index);
        line.add(lead, BorderLayout.WEST);

        JPanel text = column();
        text.add(left(label(s.alias(), "startName:" + s.id(), theme.text, Font.BOLD, 14f)));
        JLabel program = label(programName(s), null, theme.textFaint, Font.PLAIN, 11.5f);
        program.setFont(Theme.mono(11f));
        text.add(left(program));
        line.add(text, BorderLayout.CENTER);

        JButton begin = Ghost.style(new JButton(waitText(starting, i)), theme);
        begin.setName("startWait:" + s.id());
        begin.setForeground(theme.text);
        begin.setHorizontalTextPosition(SwingConstants.LEFT);
        begin.setIconTextGap(8);
        // The first script has nobody to wait for, so its button is disabled.
        if (i == 0) {
            // The first one starts right away.
            begin.setEnabled(false);
            begin.setToolTipText("Right away");
        } else {
            begin.setIcon(new Chevron(theme));
            // The wait menu opens 4 pixels below the button.
            begin.addActionListener(e ->
                    waitMenu(s.id()).show(begin, 0, begin.getHeight() + 4));
        }
        JPanel beginSlot = new JPanel(new GridBagLayout());
        beginSlot.setOpaque(false);
        beginSlot.add(begin);
        line.add(beginSlot, BorderLayout.EAST);

        // Explains waiting for the previous one to finish.
        if (i > 0 && manager.startWaitFinishes(s.id())) {
            JTextArea hint = wrap(StartWords.finishHint(starting.get(i - 1).limit() > 0),
                    "startHint:" + s.id(), theme.textFaint);
            // The left inset is the lead's width plus the row's 14-pixel gap, so the hint starts
            // under the name.
            hint.setBorder(BorderFactory.createEmptyBorder(
                    6, lead.getPreferredSize().width + 14, 0, 0));
            line.add(hint, BorderLayout.SOUTH);
        }
        return line;
    }

    /** The start row's wait in words. */
    private String waitText(List<ScriptBook.Script> starting, int i) {
        int wait = manager.startWait(starting.get(i).id());
        boolean finishes = manager.startWaitFinishes(starting.get(i).id());
        // The first row, or a row with no delay that waits for a start, reads "Right away";
        // otherwise StartWords.after describes the wait after the previous script's name.
        return i == 0 || wait == 0 && !finishes
                ? "Right away" : StartWords.after(wait, starting.get(i - 1).alias(), finishes);
    }

    /**
     * The wait choices for a script: a delay after the previous one starts, or after it finishes.
     */
    JPopupMenu waitMenu(int id) {
        List<ScriptBook.Script> starting = manager.startOrder();
        JPopupMenu menu = new JPopupMenu();
        menu.setName("startWaitMenu");
        int at = 0;
        // Finds the script's place in the current start order.
        while (at < starting.size() && starting.get(at).id() != id) {
            at++;
        }
        // The previous script's name, or an empty string when the script is first or not in the
        // order.
        String after = at > 0 && at < starting.size() ? starting.get(at - 1).alias() : "";
        // The first group waits after the previous one starts, and a wait of 0 reads "Right away".
        for (int wait : StartWords.WAITS) {
            JMenuItem item = new JMenuItem(wait == 0 ? "Right away" : StartWords.after(wait, after));
            item.setName("waitChoice:" + wait);
            item.addActionListener(e -> chooseWait(id, wait));
            menu.add(item);
        }
        menu.addSeparator();
        // After the separator, the same waits counted from when the previous one finishes.
        for (int wait : StartWords.WAITS) {
            JMenuItem item = new JMenuItem(StartWords.after(wait, after, true));
            item.setName("waitFinish:" + wait);
            item.addActionListener(e -> chooseWait(id, wait, true));
            menu.add(item);
        }
        return menu;
    }

    void chooseWait(int id, int seconds) {
        // A wait chosen this way counts from the previous script's start.
        chooseWait(id, seconds, false);
    }

    void chooseWait(int id, int seconds, boolean finish) {
        try {
            // Errors go to the editor's problem label, and the card is redrawn either way.
            manager.setStartWait(id, seconds, finish);
        } catch (IOException | IllegalArgumentException e) {
            problem.setText("Could not save the change.");
        }
        reload();
    }

    /** Moves a script to another place in the start order. */
    void dropStart(int id, int toIndex) {
        try {
            // toIndex is a place in the start order as drawn, 0 being first.
            manager.moveStart(id, toIndex);
        } catch (IOException | IllegalArgumentException e) {
            problem.setText("Could not save the change.");
        }
        reload();
    }

    /** The theme the prompts are drawn in. */
    private Theme theme() {
        return theme;
    }

    /** Allows or stops phone control of the selected script. */
    private void setAllowPhone(boolean value) {
        if (selected == null) {
            return;
        }
        try {
            // Saves at once; the redraw shows the stored value even if saving failed.
            manager.setAllowPhone(selected, value);
        } catch (IOException | IllegalArgumentException e) {
            problem.setText("Could not save the change.");
        }
        reload();
    }

    /** Shows every script on the phone, or takes them all off, after asking. */
    private void setAllowPhoneAll() {
        List<ScriptBook.Script> list = manager.list();
        // Any script not yet allowed means this turns them all on; only when every script allows
        // the phone does it turn them all off, matching the button text from read.
        boolean allOn = list.stream().anyMatch(s -> !s.allowPhone());
        // An empty list returns before any question is asked.
        if (list.isEmpty() || !confirm.test(allOn ? ALL_ON_QUESTION : ALL_OFF_QUESTION)) {
            return;
        }
        try {
            manager.setAllowPhoneAll(allOn);
        } catch (IOException | IllegalArgumentException e) {
            problem.setText("Could not save the change.");
        }
        reload();
    }

    /** Turns phone edits on or off, asking first when it turns them on. */
    private void togglePhoneEdits() {
        // Flips the stored setting; only turning edits on asks first.
        boolean on = !manager.phoneEditsOn();
        if (on && !confirm.test(EDITS_QUESTION)) {
            return;
        }
        try {
            manager.setPhoneEdits(on);
        } catch (IOException e) {
            listNote.setText("Could not save the change.");
        }
        reload();
    }

    /** Picks a script settings file to import. */
    private void importChoose() {
        JFileChooser fc = DarkStyle.chooser(null, theme);
        // Only single files, filtered to .json.
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(new FileNameExtensionFilter("Script settings (.json)", "json"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            importFile(fc.getSelectedFile().toPath());
        }
    }

    /** Decodes the file, checks the batch, asks in plain words and applies it. */
    void importFile(Path file) {
        List<ScriptSpec> specs;
        try {
            // The size is checked before reading, so an oversized file is never loaded into
            // memory.
            if (Files.size(file) > ScriptSpec.MAX_FILE_BYTES) {
                listNote.setText("Not imported: the file is too big for script settings.");
                return;
            }
            // A file that decodes to anything other than script settings throws PayloadException.
            specs = ScriptSpec.decodeFile(Files.readAllBytes(file));
        } catch (IOException e) {
            listNote.setText("Not imported: the file could not be read.");
            return;
        } catch (PayloadException e) {
            listNote.setText("Not imported: this is not a script settings file, or it holds"
                    + " something other than settings.");
            return;
        }
        // The whole batch is checked before the owner is asked anything.
        String problem = manager.importProblem(specs);
        if (problem != null) {
            listNote.setText("Not imported: " + problem);
            return;
        }
        // Every spec that is not ADD counts as a change, so five specs with two adds read "3
        // scripts changed and 2 added".
        long added = specs.stream().filter(s -> s.op() == ScriptSpec.Op.ADD).count();
        long changed = specs.size() - added;
        if (!confirm.test("Import these script settings? "
                + changed + (changed == 1 ? " script" : " scripts") + " changed and "
                + added + " added (copies of scripts already here). Nothing is started, nothing"
                + " new is run and nothing goes on the phone. Every change is written in the"
                + " audit log.")) {
            return;
        }
        try {
            // The note reports how many entries the manager applied.
            int applied = manager.importSpecs(specs);
            listNote.setText("Imported " + applied
                    + (applied == 1 ? " settings entry." : " settings entries."));
        } catch (IOException | IllegalArgumentException e) {
            listNote.setText("Not imported: " + e.getMessage());
        }
        reload();
    }

    /** Removes the selected script after asking; its log stays on this PC. */
    private void remove() {
        if (selected == null) {
            return;
        }
        ScriptBook.Script s = find(manager.list(), selected);
        // A script already gone, or a refusal, leaves everything unchanged.
        if (s == null
                || !confirm.test("Remove \"" + s.alias() + "\"? It is stopped first. Its log stays on this PC.")) {
            return;
        }
        try {
            manager.remove(s.id());
        } catch (IOException | IllegalArgumentException e) {
            problem.setText("Could not remove it.");
            return;
        }
        List<ScriptBook.Script> rest = manager.list();
        // After removal the editor moves to the first remaining script, or to a blank new one.
        select(rest.isEmpty() ? null : rest.get(0).id());
    }

    // -- Small helpers.

    private void browse(JTextComponent target, boolean directory) {
        // The chooser opens at the field's current path when it has one.
        JFileChooser fc = DarkStyle.chooser(
                target.getText().isBlank() ? null : new File(target.getText()), theme);
        // The directory flag picks between folders only and files only.
        fc.setFileSelectionMode(directory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            target.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    private JTextField field(String name) {
        JTextField f = new JTextField(20);
        styleText(f, name);
        // The maximum height is pinned so the form's vertical BoxLayout stretches fields only in
        // width.
        f.setMaximumSize(new Dimension(Integer.MAX_VALUE, f.getPreferredSize().height));
        return f;
    }

    private void styleText(JTextComponent c, String name) {
        c.setName(name);
        c.setOpaque(true);
        c.setBackground(theme.backgroundTop);
        c.setForeground(theme.text);
        c.setCaretColor(theme.text);
        c.setSelectionColor(Theme.alpha(theme.violet, 0.5));
        c.setFont(Theme.font(Font.PLAIN, 13f));
        c.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.cardEdge),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)));
        // The component's name doubles as its accessible name.
        c.getAccessibleContext().setAccessibleName(name);
    }

    private JTextArea caption(String text) {
        JTextArea area = wrap(text, null, theme.textDim);
        area.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        return area;
    }

    /** Read-only text that wraps at word boundaries. */
    private JTextArea wrap(String text, String name, Color color) {
        JTextArea area = new JTextArea(text);
        area.setName(name);
        area.setEditable(false);
        // Not editable and not focusable, so the text neither takes keyboard focus nor shows an
        // editing caret.
        area.setCaret(new StillCaret());
        area.setLineWrap(true);
        // Wraps at word boundaries rather than mid-word.
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setFocusable(false);
        area.setBorder(BorderFactory.createEmptyBorder());
        area.setForeground(color);
        area.setFont(Theme.font(Font.PLAIN, 12f));
        return area;
    }

    private static JLabel label(String text, String name, Color color, int style, float size) {
        JLabel l = PlainText.of(new JLabel(text));
        // A null name leaves the label unnamed.
        if (name != null) {
            l.setName(name);
        }
        l.setFont(Theme.font(style, size));
        l.setForeground(color);
        return l;
    }

    private static JPanel column() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        return p;
    }

    private static JPanel row(int align) {
        JPanel p = new JPanel(new FlowLayout(align, 0, 0));
        p.setOpaque(false);
        return p;
    }

    private static <T extends JComponent> T left(T c) {
        // BoxLayout aligns children by alignmentX, so every child of a column is set to the left
        // edge to keep them flush.
        c.setAlignmentX(LEFT_ALIGNMENT);
        return c;
    }

    /** A card head that reflows like {@link WrapRow}: the title, then the controls on the right. */
    private static JPanel head(JComponent title, int gap, JComponent... right) {
        JPanel p = new JPanel(new WrapRow(6));
        p.setOpaque(false);
        // The title, then a 12-pixel strut, then the right-hand controls.
        p.add(title);
        p.add(Box.createHorizontalStrut(12));
        rights(p, gap, List.of(right));
        return p;
    }

    /** Adds the components on the right, with a gap of the given width between each two. */
    private static void rights(JPanel panel, int gap, List<? extends JComponent> right) {
        // For three components and a gap of 6 the panel gets c0, a filler, c1, a filler and c2;
        // nothing goes before the first.
        for (int i = 0; i < right.size(); i++) {
            if (i > 0) {
                Dimension size = new Dimension(gap, 0);
                // Each filler is exactly the gap wide and may grow only in height.
                panel.add(WrapRow.right(new Box.Filler(size, size, new Dimension(gap, Short.MAX_VALUE))));
            }
            panel.add(WrapRow.right(right.get(i)));
        }
    }

    /** The wait button's caret. */
    private static final class Chevron implements Icon {
        private final Theme theme;

        Chevron(Theme theme) {
            this.theme = theme;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Uses the button's foreground, falling back to the theme's text colour.
                g2.setColor(c.getForeground() == null ? theme.text : c.getForeground());
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Points down: the button opens a menu.
                g2.drawPolyline(
                        new int[]{x + 1, x + 6, x + 11}, new int[]{y + 2, y + 7, y + 2}, 3);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 9;
        }
    }

    /** The drag handle: two columns of three dots. */
    private static final class Grip implements Icon {
        private final Theme theme;

        Grip(Theme theme) {
            this.theme = theme;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Drawn in the theme's dim text colour.
                g2.setColor(theme.textDim);
                for (int row = 0; row < 3; row++) {
                    for (int dot = 0; dot < 2; dot++) {
                        // Two columns and three rows of 3-pixel dots, 6 pixels apart, fill the 9
                        // by 16 icon exactly.
                        g2.fill(new Ellipse2D.Double(x + dot * 6, y + 1 + row * 6, 3, 3));
                    }
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return 9;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    /**
     * The scripts tab's split: the lists and the editor side by side when there is room for both,
     * otherwise the editor below the lists.
     */
    static final class SideOrBelow implements LayoutManager {
        private final Component lists;
        private final Component editor;

        SideOrBelow(Component lists, Component editor) {
            this.lists = lists;
            this.editor = editor;
        }

        /**
         * Whether the body stacks in this much room: side by side needs {@code LIST_MIN} for the
         * lists, {@code EDITOR_WIDTH} for the editor and the gap between them.
         */
        static boolean below(int width) {
            // Side by side needs LIST_MIN plus BODY_GAP plus EDITOR_WIDTH; anything narrower
            // stacks.
            return width < LIST_MIN + BODY_GAP + EDITOR_WIDTH;
        }

        @Override
        public void addLayoutComponent(String name, Component c) {}

        @Override
        public void removeLayoutComponent(Component c) {}

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            // The width comes from the current size, so the preferred size follows the current
            // layout.
            int available = parent.getWidth() - in.left - in.right;
            Dimension l = lists.getPreferredSize();
            Dimension r = editor.getPreferredSize();
            // Before the first layout the width is unknown, so the columns are reported side by side.
            if (available > 0 && below(available)) {
                // Stacked: the wider column's width, the two heights plus the gap.
                return new Dimension(Math.max(l.width, r.width) + in.left + in.right,
                        l.height + BODY_GAP + r.height + in.top + in.bottom);
            }
            // Side by side: the lists' width, the gap and EDITOR_WIDTH, and the taller column's
            // height.
            return new Dimension(l.width + BODY_GAP + EDITOR_WIDTH + in.left + in.right,
                    Math.max(l.height, r.height) + in.top + in.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            // A minimum width of just the insets lets the parent make the body as narrow as it
            // likes, so the stacked layout can be reached.
            return new Dimension(in.left + in.right, preferredLayoutSize(parent).height);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            if (below(w)) {
                // Stacked: both get the full width and their preferred heights, the editor below
                // the lists and the gap.
                int lh = lists.getPreferredSize().height;
                lists.setBounds(in.left, in.top, w, lh);
                editor.setBounds(in.left, in.top + lh + BODY_GAP, w, editor.getPreferredSize().height);
            } else {
                // Side by side: the editor keeps EDITOR_WIDTH, the lists take the rest, and both
                // fill the full height.
                int lw = w - BODY_GAP - EDITOR_WIDTH;
                lists.setBounds(in.left, in.top, lw, h);
                editor.setBounds(in.left + lw + BODY_GAP, in.top, EDITOR_WIDTH, h);
            }
        }
    }

    /** A script row: a violet-lit card while it is being edited, a hairline otherwise. */
    private final class RowPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Fixed when the row is built; read rebuilds the rows whenever the selection changes.
         */
        private final boolean open;

        RowPanel(boolean open) {
            this.open = open;
            setOpaque(false);
            // Tells assistive technology which row is being edited.
            getAccessibleContext().setAccessibleDescription(open ? "being edited" : null);
        }

        @Override
        public Dimension getMaximumSize() {
            // Unlimited width but preferred height, so the column stretches rows sideways only.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (open) {
                    // An open row gets a translucent violet rounded fill and a 3-pixel bar on its
                    // left edge, inset 6 pixels top and bottom.
                    g2.setColor(Theme.alpha(theme.violet, 0.16));
                    g2.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 12, 12));
                    g2.setColor(theme.violet);
                    g2.fillRect(0, 6, 3, getHeight() - 12);
                } else {
                    // A closed row gets only a faint line along its bottom, inset 8 pixels at each
                    // end.
                    g2.setColor(Theme.alpha(theme.text, 0.06));
                    g2.drawLine(8, getHeight() - 1, getWidth() - 8, getHeight() - 1);
                }
            } finally {
                g2.dispose();
            }
            // The row is not opaque, so the panel's own painting adds no background over this.
            super.paintComponent(g);
        }
    }

    /** The filled main button, with a white focus ring. */
    private static final class Primary extends JButton {
        private static final long serialVersionUID = 1L;
        private final transient Theme theme;

        Primary(String text, Theme theme) {
            super(text);
            this.theme = theme;
            // The content area, border and focus are not painted by Swing, so paintComponent draws
            // them itself.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setForeground(Color.WHITE);
            setFont(Theme.font(Font.BOLD, 13f));
            setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 18));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color fill = theme.mainFill(getModel().isRollover());
                // A disabled button is drawn at 40% of the fill's alpha.
                g2.setColor(isEnabled() ? fill : Theme.alpha(fill, 0.4));
                g2.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 14, 14));
                if (hasFocus()) {
                    g2.setColor(Color.WHITE);
                    // The focus ring sits 1 pixel inside the edge.
                    g2.draw(new RoundRectangle2D.Double(1, 1, getWidth() - 3, getHeight() - 3, 12, 12));
                }
            } finally {
                g2.dispose();
            }
            // Called last so the label is drawn on top of the fill.
            super.paintComponent(g);
        }
    }

}
