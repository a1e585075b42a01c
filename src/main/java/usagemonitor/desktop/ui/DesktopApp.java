package usagemonitor.desktop.ui;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import usagemonitor.android.logic.AlertBook;
import usagemonitor.android.logic.PhoneAlerts;
import usagemonitor.core.Appearance;
import usagemonitor.core.Dismissals;
import usagemonitor.core.NotifyPrefs;
import usagemonitor.core.OtherUsage;
import usagemonitor.core.WorkSplit;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.HistorySlot;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.NumberedOrder;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.core.text.HistoryExport;
import usagemonitor.desktop.app.AlertBookFile;
import usagemonitor.desktop.app.AlertFollowUp;
import usagemonitor.desktop.app.AlertLog;
import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.app.CalendarFile;
import usagemonitor.desktop.app.DeleteAll;
import usagemonitor.desktop.app.PcAlerts;
import usagemonitor.desktop.app.StatusFile;
import usagemonitor.desktop.history.PcExport;
import usagemonitor.desktop.link.NetworkAddresses;
import usagemonitor.desktop.link.PayloadBuilder;
import usagemonitor.desktop.link.PhoneLink;
import usagemonitor.desktop.link.SlotAnswers;
import usagemonitor.desktop.lock.PinLock;
import usagemonitor.desktop.lock.WindowLock;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.outage.Outage;
import usagemonitor.desktop.platform.AppDirs;
import usagemonitor.desktop.platform.AppLock;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.ClockStyle;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.platform.PairRequest;
import usagemonitor.desktop.platform.PcIdle;
import usagemonitor.desktop.platform.RelayRequest;
import usagemonitor.desktop.platform.ShiftKey;
import usagemonitor.desktop.platform.ShowRequest;
import usagemonitor.desktop.platform.StartWithWindows;
import usagemonitor.desktop.platform.WinPrograms;
import usagemonitor.desktop.platform.ZoneWatch;
import usagemonitor.desktop.providers.OwnKeys;
import usagemonitor.desktop.providers.Provider;
import usagemonitor.desktop.providers.ProviderTile;
import usagemonitor.desktop.safety.PathGuard;
import usagemonitor.desktop.scripts.ScriptManager;
import usagemonitor.desktop.setup.StatusLineSetup;
import usagemonitor.desktop.spending.SpendBudgets;
import usagemonitor.desktop.ui.look.DarkStyle;
import usagemonitor.desktop.ui.look.FitLabelUI;
import usagemonitor.desktop.ui.look.Motion;
import usagemonitor.desktop.ui.look.OwnBackdrop;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.DisplayState;
import usagemonitor.desktop.view.OverviewFacts;
import usagemonitor.desktop.view.Texts;

/** The running app: the refresh loop, the tray, and the single open window. */
public final class DesktopApp {
    public static final int RUNNING = -1;
    public static final long REFRESH_SECONDS = 5;

    private final AppCore core;
    private final PhoneLink link;
    private final PayloadBuilder payloads = new PayloadBuilder();
    private final StatusFile statusFile;
    private final PcAlerts alerts = new PcAlerts();
    /** Follows up on past alerts in the alert log. */
    private final AlertFollowUp followUps = new AlertFollowUp();
    private final AlertLog alertLog;
    /** The PC's own record of past alerts, marks and mutes. */
    private final AlertBookFile alertBook;
    /** Whether the alert-book card shows every alert (vs. the latest few). */
    private boolean recentAll;
    /** The recent-alerts card's actions: mark, unmark, mute and show all. */
    private final RecentAlertsCard.Acts recentActs = new RecentAlertsCard.Acts() {
        @Override public void markFalse(AlertBook.Entry entry) {
            if (alertBook.markFalse(entry.id(), System.currentTimeMillis())) {
                alertLog.mark(entry, true);
            }
            redraw();
        }

        @Override public void undoMark(AlertBook.Entry entry) {
            if (alertBook.undoMark(entry.id())) {
                alertLog.mark(entry, false);
            }
            redraw();
        }

        @Override public void mute(AlertBook.Entry entry, java.awt.Component dialogParent) {
            MuteChooser.open(dialogParent, theme(), entry, (scope, length) -> {
                alertBook.mute(entry, scope, length, System.currentTimeMillis(),
                        java.time.ZoneId.systemDefault());
                redraw();
            });
        }

        @Override public boolean showAll() {
            return recentAll;
        }

        @Override public void showAll(boolean all) {
            recentAll = all;
            redraw();
        }
    };
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread worker = new Thread(task, "refresh");
        worker.setDaemon(true);
        return worker;
    });
    /** The status-page check's own worker, so a slow read can't hold up a
     *  refresh. */
    private final ScheduledExecutorService outageTimer =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread worker = new Thread(task, "outage");
                worker.setDaemon(true);
                return worker;
            });
    private final ExecutorService watchWork =
            Executors.newSingleThreadExecutor(task -> {
                Thread worker = new Thread(task, "watch-list");
                worker.setDaemon(true);
                return worker;
            });
    private final AtomicBoolean watching = new AtomicBoolean();
    /** True while the saved API keys are being checked, so checks never
     *  stack up. */
    private final AtomicBoolean checkingKeys = new AtomicBoolean();
    private MainWindow window;
    private StatePanel.Actions actions;
    /** Guarded by its own monitor. */
    private final Outage.Checker outage = new Outage.Checker();
    private TrayController tray;
    private final boolean shiftAtStart = ShiftKey.held();
    private final StartAsks startAsks = new StartAsks(() -> {
        open();
        return window.isVisible();
    }, indices -> window.askStart(indices));
    private PhoneLinkDialog linkDialog;
    /** The most recent refresh, kept so the window can be re-shown. */
    private volatile DisplayState last;
    private final ZoneWatch zoneWatch = new ZoneWatch();
    private final SessionWindow sessionWindow = new SessionWindow();
    /** Sessions whose details are unfolded, by session id, so a refresh
     *  redraws the overview with the fold still open. */
    private final Set<String> expanded = new HashSet<>();
    /** The window the token split is shown for. */
    private volatile WorkSplit.Window workWindow = WorkSplit.Window.FIVE_HOUR;
    /** Loaded once; null if it could not be loaded. */
    private final ScriptManager scripts;
    /** The script set last sent out, so unchanged refreshes send nothing. */
    private ScriptList scriptsSent;
    private final boolean showWindow;
    private final StartWithWindows startup = StartWithWindows.forThisApp();
    private final PinLock pinLock;
    private final WindowLock windowLock;
    /** Saved API keys, or null when the key shelf can't lock on this computer. */
    private final OwnKeys ownKeys;
    /** Spending budgets for the API keys, or null when the key shelf is off. */
    private final SpendBudgets spend;
    private HistoryPanel historyPanel;
    private BufferedImage ownPicture;
    private SettingsPanel settings;
    private final OtherPanel.SettingsActions otherActions =
            new OtherPanel.SettingsActions() {
                @Override public void add() {
                    Object typed = Ask.showInputDialog(window,
                            "A name for the tile, up to 32"
                            + " characters (a paired phone shows it too).",
                            "Other AI usage", JOptionPane.PLAIN_MESSAGE, null, null, "");
                    if (typed == null || typed.toString().isBlank()) {
                        return;
                    }
                    String name = typed.toString().strip();
                    String problem = OtherUsage.nameProblem(name);
                    if (problem != null) {
                        Ask.showMessageDialog(window, "The name " + problem + ".",
                                "Other AI usage", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    javax.swing.JFileChooser chooser = usagemonitor.desktop.ui.look.DarkStyle.chooser(
                            null, theme());
                    chooser.setDialogTitle("The usage file for " + name);
                    chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
                    chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                            "Usage file (.json)", "json"));
                    if (chooser.showOpenDialog(window) != javax.swing.JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    java.nio.file.Path file = chooser.getSelectedFile().toPath();
                    change(() -> core.otherTiles().add(name, file));
                }

                @Override public void rename(int index) {
                    String current = core.otherTiles().tiles().get(index).name();
                    Object typed = Ask.showInputDialog(window,
                            "A new name for this tile.", "Rename " + current,
                            JOptionPane.PLAIN_MESSAGE, null, null, current);
                    if (typed == null || typed.toString().strip().equals(current)) {
                        return;
                    }
                    change(() -> core.otherTiles().rename(index, typed.toString().strip()));
                }

                @Override public void remove(int index) {
                    String name = core.otherTiles().tiles().get(index).name();
                    int choice = Ask.showConfirmDialog(window,
                            "Remove the tile " + name + "? Its file is left as it is.",
                            "Remove " + name, JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (choice == JOptionPane.OK_OPTION) {
                        change(() -> core.otherTiles().remove(index));
                    }
                }

                @Override public void format() {
                    Dialogs.text(window, "Other AI usage",
                            "Other AI usage: a tile you add and name, fed by a small JSON file on this computer that another tool writes. Stintmon only reads the file. It never signs in anywhere or calls any service.\n\n"
                            + "The file is one JSON object with these fields:\n"
                            + "percent: the share used, a number from 0 to 1000\n"
                            + "tokens: the tokens used, a whole number\n"
                            + "reset: when the limit resets, an ISO 8601 time with its offset, like 2026-11-21T04:00:00-07:00\n"
                            + "updated: when the numbers were written, the same kind of time\n\n"
                            + "percent or tokens must be there; the others may be left out (without updated, the file's own time is used). Other fields are ignored: never shown, kept or sent. The file must be a .json file with \"usage\" in its name, of at most 16 KB, not a link and not in a hidden folder. A tile is greyed when its numbers are more than 4 hours old, and hidden while its file is missing. Only the name you gave it and these numbers go to a paired phone.\n\n"
                            + "Example: {\"percent\": 42.5, \"reset\": \"2026-11-21T04:00:00-07:00\", \"updated\": \"2026-11-20T09:15:00-07:00\"}");
                }
            };
    private static AppLock lock;

    private void redraw() {
        DisplayState state = last;
        if (state != null) {
            window.show(state);
        }
    }

    private DesktopApp(AppCore core, boolean showWindow) {
        this.core = core;
        this.showWindow = showWindow;
        this.pinLock = new PinLock(core.dataDir(), new SecureRandom());
        this.windowLock = new WindowLock(pinLock);
        OwnKeys shelf;
        try {
            shelf = new OwnKeys(core.dataDir());
        } catch (IllegalStateException cannotLock) {
            shelf = null;   // this computer can't seal keys
        }
        this.ownKeys = shelf;
        this.spend = ownKeys == null ? null : new SpendBudgets(core.dataDir());
        if (ownKeys == null) {
            try {
                OwnKeys.forgetAll(core.dataDir());
            } catch (java.io.IOException ignored) {
                // best effort; the dashboard keeps working either way
            }
        }
        this.link = new PhoneLink(core.dataDir(), new SecureRandom(), System::currentTimeMillis,
                NetworkAddresses::privateAddresses, PhoneLink.DEFAULT_PORT, true, this::linkChanged);
        link.setKeepTime(core::keepTime);
        link.setPairApproval((name, code) -> PairConfirm.ask(null, name, code));
        link.setOrderSink(order -> timer.execute(() -> phoneOrder(order)));
        link.slots(orders -> {
            DisplayState state = last;
            if (state == null || state.demo) {
                return null;   // demo data is not real usage to ship
            }
            List<String> visible = state.accounts.stream()
                    .map(a -> a.accountId).toList();
            return SlotAnswers.answer(orders, visible, details(), true,
                    (accounts, spans, before, from, to) ->
                            core.historySlot(accounts, spans, before,
                                    from, to, System.currentTimeMillis()));
        });
        ScriptManager made;
        try {
            made = new ScriptManager(core.dataDir(), System::currentTimeMillis);
        } catch (java.io.IOException readProblem) {
            made = null;   // the window still opens
        }
        this.scripts = made;
        this.alertLog = new AlertLog(core.dataDir(), core::keepTime);
        this.alertBook = new AlertBookFile(core.dataDir(), core::keepTime);
        this.statusFile = StatusFile.forApp(core.dataDir(), Env.system());
    }

    private Theme theme() {
        return Theme.forLook(core.appearance().look);
    }

    private MainWindow makeWindow() {
        // Bound to the previous window; drop the cache so the next open
        // builds against this theme.
        historyPanel = null;
        return new MainWindow(actions, this::setDemo, this::openPhoneLink,
                () -> Dialogs.about(window), scripts, this::notifyPage,
                this::settingsPage, this::historyPage, tray == null, theme(),
                Motion.of(core.appearance()), ownBackdrop());
    }

    private JComponent historyPage(DisplayState state) {
        if (historyPanel == null) {
            historyPanel = new HistoryPanel(theme(), new HistoryPanel.Actions() {
                @Override public void keepDays(int days) {
                    try {
                        core.setHistoryDays(days, System.currentTimeMillis());
                    } catch (IOException | RuntimeException problem) {
                        Ask.showMessageDialog(window,
                                "The choice could not be saved.",
                                "Keep history", JOptionPane.WARNING_MESSAGE);
                    }
                    // Look again so the panel shows the change.
                    SwingUtilities.invokeLater(() -> historyPage(
                            last != null ? last : state));
                }

                @Override public void deleteAll() {
                    int choice = Ask.showConfirmDialog(window,
                            "Delete all saved usage history on this PC? Your limits and sessions are not touched, and history starts again from the next hour.",
                            "Delete history", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (choice != JOptionPane.YES_OPTION) {
                        return;
                    }
                    try {
                        core.deleteHistory(System.currentTimeMillis());
                    } catch (IOException | RuntimeException problem) {
                        Ask.showMessageDialog(window,
                                "Some history could not be deleted.",
                                "Delete history", JOptionPane.WARNING_MESSAGE);
                    }
                    SwingUtilities.invokeLater(() -> historyPage(
                            last != null ? last : state));
                }

                @Override public void exportCsv() {
                    DisplayState current = last != null ? last : state;
                    exportHistory(current);
                }

                @Override public HistorySlot slot(List<Integer> accountIndices,
                        List<long[]> spans, List<long[]> before,
                        long from, long to) {
                    DisplayState current = last != null ? last : state;
                    List<String> ids = current.accounts.stream()
                            .map(a -> a.accountId).toList();
                    // Trend tiles are indices into the accounts; one out of
                    // range makes the whole slot unanswerable.
                    List<String> accounts = new ArrayList<>();
                    for (int tile : accountIndices) {
                        if (tile < 0 || tile >= ids.size()) {
                            return null;
                        }
                        accounts.add(ids.get(tile));
                    }
                    return core.historySlot(accounts, spans, before,
                            from, to, System.currentTimeMillis());
                }

                @Override public boolean canOpen(String sessionId) {
                    DisplayState current = last != null ? last : state;
                    return listed(current, sessionId) != null;
                }

                @Override public void openSession(String sessionId) {
                    DisplayState current = last != null ? last : state;
                    AccountView owner = listed(current, sessionId);
                    if (owner == null || actions == null) {
                        return;
                    }
                    for (SessionView session : allOf(owner)) {
                        if (session.sessionId.equals(sessionId)) {
                            actions.sessionDetails(owner, session);
                            return;
                        }
                    }
                }
            }, false);
        }
        // Drawn at this refresh's own clock and zone.
        long now = state.atMillis;
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        if (state.demo) {
            historyPanel.show(null, List.of(), now, zone);
        } else {
            historyPanel.show(core.historyNumbers(
                    state.accounts.stream().map(a -> a.accountId).toList(),
                    weekly(state), now, zone), HistoryPanel.aliases(state), now, zone);
        }
        return historyPanel;
    }

    /** The account behind a listed session, live or ended, or null. */
    private static AccountView listed(DisplayState state, String sessionId) {
        for (AccountView account : state.accounts) {
            for (SessionView session : allOf(account)) {
                if (session.sessionId.equals(sessionId)) {
                    return account;
                }
            }
        }
        return null;
    }

    /** Live sessions first, then the ended ones. */
    private static List<SessionView> allOf(AccountView account) {
        java.util.List<SessionView> all =
                new java.util.ArrayList<>(account.sessions);
        all.addAll(account.closed);
        return all;
    }

    /** The export dialog for what is on screen. */
    private void exportHistory(DisplayState current) {
        if (current == null || current.demo) {
            return;   // a file of demo numbers would be read as real use
        }
        exportChoices(current);
    }

    /** How much session detail may be shared, from the settings. */
    private PayloadBuilder.Details details() {
        return !core.shareDetails()
                ? PayloadBuilder.Details.OFF
                : core.hideDetailNames()
                ? PayloadBuilder.Details.ON_WITHOUT_NAMES
                : PayloadBuilder.Details.ON;
    }

    private boolean exportChoices(DisplayState current) {
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        HistoryNumbers numbers = PcExport.numbers(
                core.historyNumbers(
                        current.accounts.stream().map(a -> a.accountId).toList(),
                        weekly(current), current.atMillis, zone),
                current.accounts.size(), details());
        if (numbers == null || numbers.dayStarts.isEmpty()) {
            // Nothing saved to choose from: skip the panel so a blank one
            // can't be saved out as an empty file.
            return false;
        }
        List<String> aliases = PcExport.aliases(current.accounts, core.phoneAliases());
        java.awt.Rectangle field = window != null && window.isShowing() ? window.getBounds() : null;
        StartConfirm.dialog(window, theme(), "Export history", field, dialog -> {
            // Holder so the panel's own closures can reach the panel they are
            // being built into; assigned before the dialog can show it.
            final ExportPanel[] holder = new ExportPanel[1];
            holder[0] = new ExportPanel(theme(), numbers, aliases, core.exportChoice(),
                    zone,
                    // Remembered at once, so a cancelled save keeps the
                    // choices made.
                    remembered -> {
                        try {
                            core.setExportChoice(remembered);
                        } catch (IOException ignored) {
                            // a read-only settings file keeps working in memory
                        }
                    },
                    choice -> {
                        if (saveExport(holder[0], numbers, aliases, choice, zone)) {
                            dialog.run();
                        }
                    }, dialog);
            return holder[0];
        });
        return true;
    }

    /** Shows the save dialog and writes the file, overwriting only after a
     *  confirmation. */
    private boolean saveExport(java.awt.Component parent, HistoryNumbers numbers,
            List<String> aliases, HistoryExport.Choice choice, java.time.ZoneId zone) {
        final String title = "Export history";
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                choice.format().label, choice.format().extension.substring(1)));
        chooser.setSelectedFile(new java.io.File(HistoryExport.fileName(choice)));
        if (chooser.showSaveDialog(parent) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return false;
        }
        java.nio.file.Path selected = chooser.getSelectedFile().toPath();
        // The final name comes from the chosen one and the format.
        java.nio.file.Path target = selected.resolveSibling(PcExport.named(
                selected.getFileName().toString(), choice.format()));
        try {
            target = PathGuard.checkExport(target, choice.format().extension);
            if (Files.exists(target) && Ask.showConfirmDialog(parent,
                    "Replace the file that is there?", title,
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return false;
            }
            AtomicFiles.writeString(target, PcExport.file(numbers, aliases,
                    choice, zone, System.currentTimeMillis()));
            Ask.showMessageDialog(parent,
                    "Saved.", title, JOptionPane.INFORMATION_MESSAGE);
            return true;
        } catch (IOException | RuntimeException problem) {
            Ask.showMessageDialog(parent,
                    problem instanceof PathGuard.GuardException
                            ? "That file can't be used: " + problem.getMessage() + "."
                            : "The file could not be saved.",
                    title, JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    /** The saved background picture, or null when none is on or it does not
     *  load. */
    private BufferedImage ownBackdrop() {
        if (!core.appearance().ownPicture) {
            return null;
        }
        if (ownPicture == null) {
            ownPicture = OwnBackdrop.load(core.dataDir());
        }
        return ownPicture;
    }

    private static String explorer() throws IOException {
        return WinPrograms.explorer(Env.system()).toString();
    }

    private void showStatusFile() {
        java.nio.file.Path file = core.dataDir().resolve("status.json");
        try {
            // Select the file when it exists, else open the data folder.
            String target = Files.isRegularFile(file)
                    ? "/select," + file : core.dataDir().toString();
            new ProcessBuilder(explorer(), target).start();
        } catch (java.io.IOException ignored) {
            // Explorer failing to start has no remedy worth showing.
        }
    }

    private JComponent settingsPage() {
        DisplayState current = last;
        SettingsPanel panel = new SettingsPanel(theme(), core.appearance(),
                this::setAppearance,
                OtherPanel.settings(theme(), core.otherTiles().tiles(),
                        current == null ? List.of() : current.other, now(), otherActions),
                this::choosePicture,
                Files.isRegularFile(core.dataDir().resolve("backdrop.png")));
        panel.addStartup(startupState(), this::setStartup);
        if (statusFile.allowed()) {
            panel.addStatusFile(core.statusFile(), on -> {
                try {
                    core.setStatusFile(on);
                    return true;
                } catch (java.io.IOException e) {
                    return false;
                }
            }, this::showStatusFile);
        }
        panel.addOutage(core.outageCheck(), on -> {
            try {
                core.setOutageCheck(on);
            } catch (java.io.IOException e) {
                return false;
            }
            if (!on) {
                synchronized (outage) {
                    outage.off();
                }
            }
            timer.execute(this::refresh);   // show it, or drop its banner, without waiting
            return true;
        });
        panel.addDeleteAll(this::deleteAll);
        panel.addContextLimit(core.compactTyped(), core.meterUsesSetting(),
                typed -> {
                    try {
                        core.setCompactTyped(typed);
                        return true;
                    } catch (IllegalArgumentException invalid) {
                        return false;
                    } catch (java.io.IOException ignored) {
                        return true;   // saved, not on disk; still in effect
                    }
                },
                use -> {
                    try {
                        core.setMeterUsesSetting(use);
                    } catch (java.io.IOException ignored) {
                        // saved, not on disk; still in effect
                    }
                    return true;
                },
                done -> CompactScanFlow.press(panel,
                        usagemonitor.desktop.transcripts.CompactScan::scanThisPc,
                        core::scanSessions, done));
        panel.addAppLock(pinLock.on(), pinLock.minutes(), this::setAppLock,
                minutes -> {
                    try {
                        pinLock.setMinutes(minutes);
                    } catch (java.io.IOException ignored) {
                        // the delay keeps working in memory
                    }
                });
        if (ownKeys != null) {
            panel.addOwnKeys(
                    ownKeys::hint,
                    provider -> KeyDialog.ask(window, provider, ownKeys),
                    provider -> {
                        try {
                            ownKeys.remove(provider);
                            changeBudgets(spend -> spend.remove(provider));
                        } catch (java.io.IOException ignored) {
                            // best effort
                        }
                    },
                    () -> {
                        int go = Ask.showConfirmDialog(window,
                                "Remove every saved API key from this PC?",
                                "Remove all keys",
                                JOptionPane.YES_NO_OPTION);
                        if (go != JOptionPane.YES_OPTION) {
                            return false;
                        }
                        try {
                            ownKeys.removeAll();
                            changeBudgets(SpendBudgets::removeAll);
                        } catch (java.io.IOException ignored) {
                            // best effort
                        }
                        return true;
                    });
        }
        if (spend != null) {
            panel.addSpending(new SettingsPanel.Spending() {
                @Override public boolean canRead(Provider provider) {
                    // Spending can be read only with a saved key that needs
                    // no admin key.
                    return ownKeys.hint(provider) != null
                            && !ownKeys.needsAdminKey(provider);
                }

                @Override public Long budget(Provider provider) {
                    return spend.budget(provider);
                }

                @Override public void ask(Provider provider) {
                    SpendDialog.ask(window, provider, spend, ownKeys.last(provider));
                }

                @Override public void remove(Provider provider) {
                    changeBudgets(budgets -> budgets.remove(provider));
                }
            });
        }
        this.settings = panel;
        return panel;
    }

    /** Writes through the spend budgets; a failed write loses this change
     *  only, and a read-only settings file keeps everything working. */
    private void changeBudgets(BudgetChange change) {
        if (spend == null) {
            return;
        }
        try {
            change.on(spend);
        } catch (java.io.IOException ignored) {
            // the shelf keeps working in memory
        }
    }

    /** The saved keys as tiles, each with its last checked result. */
    private List<ProviderTile> apiTiles() {
        List<ProviderTile> tiles = new ArrayList<>();
        if (ownKeys == null) {
            return tiles;
        }
        for (Provider provider : ownKeys.saved()) {
            ProviderTile tile = ownKeys.last(provider);
            if (tile != null) {
                tiles.add(tile);
            }
        }
        return tiles;
    }

    /** Asks the budgets which over-budget findings are due and shows those
     *  that still stand on the tray. */
    private void tellSpending(DisplayState state) {
        if (spend == null) {
            return;
        }
        boolean shown = tray != null && SpendBudgets.canShow(state.demo,
                core.notifyPrefs(), System.currentTimeMillis(),
                java.time.ZoneId.systemDefault());
        java.util.List<SpendBudgets.Due> outs = spend.due(apiTiles(), shown);
        SwingUtilities.invokeLater(() -> {
            if (tray == null) {
                return;
            }
            for (SpendBudgets.Due out : outs) {
                if (spend.stands(out)) {
                    tray.spending(out);
                }
            }
        });
    }

    /** Turns the PIN lock on (asking for a PIN) or off (asking for the current
     *  one), answering the toggle; a cancelled or failed change goes back to
     *  what it was. Turning on also treats the app as just used, so the first
     *  lock waits a full delay rather than locking on the spot. */
    private boolean setAppLock(boolean on) {
        if (on) {
            boolean set = AppLockDialog.setPin(window, pinLock);
            if (set) {
                windowLock.unlocked(System.currentTimeMillis());
            }
            return set;
        }
        if (!AppLockDialog.unlock(window, pinLock, "Type your PIN to turn the app lock off.")) {
            return false;
        }
        try {
            pinLock.turnOff();
            return true;
        } catch (java.io.IOException problem) {
            return false;
        }
    }

    /** Asks for the PIN when the lock needs it; true when the app may be
     *  used. A correct PIN re-arms the idle timer. */
    private boolean unlockedForUse() {
        boolean pin = windowLock.needsPin(System.currentTimeMillis());
        if (!pin) {
            return true;
        }
        if (!AppLockDialog.unlock(null, pinLock, "Type your PIN to open Stintmon.")) {
            return false;
        }
        windowLock.unlocked(System.currentTimeMillis());
        return true;
    }

    /** Locks the window after it has sat idle past the delay: hides it. Without
     *  a tray the PIN is asked at once and a wrong one quits; with a tray the
     *  PIN is asked on the way back. */
    private void lockIfIdle() {
        if (window == null || !window.isVisible()) {
            return;   // unopened, or the tray already lowered it and relocks on open
        }
        if (windowLock.needsPin(System.currentTimeMillis())) {
            window.setVisible(false);
            if (linkDialog != null) {
                linkDialog.setVisible(false);   // the pairing code is sign-in material too
            }
            if (tray == null) {
                if (unlockedForUse()) {
                    window.setVisible(true);
                } else {
                    quit();
                }
            }
        }
    }

    /** What the startup menu shows for this app on this computer. */
    private SettingsPanel.Startup startupState() {
        if (!startup.available()) {
            return SettingsPanel.Startup.UNAVAILABLE;
        }
        return startup.on() ? SettingsPanel.Startup.ON : SettingsPanel.Startup.OFF;
    }

    /** Switches starting with Windows; false when it would not switch. */
    private boolean setStartup(boolean on) {
        return startup.set(on);
    }

    /** Asks for a picture and makes it the background; a picture that would
     *  not read says why and changes nothing. */
    private void choosePicture() {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setDialogTitle("Choose a background picture");
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Pictures (PNG, JPEG, GIF, BMP)", "png", "jpg", "jpeg", "gif", "bmp"));
        if (chooser.showOpenDialog(window) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            OwnBackdrop.save(core.dataDir(), chooser.getSelectedFile().toPath());
        } catch (IOException | RuntimeException problem) {
            Ask.showMessageDialog(window,
                    problem.getMessage() == null ? "The picture could not be used."
                            : problem.getMessage(),
                    "Background picture", JOptionPane.WARNING_MESSAGE);
            return;
        }
        ownPicture = null;   // drop the cache so it is read fresh
        setAppearance(core.appearance().withOwnPicture(true));
    }

    /** Runs one edit to the tiles file, then refreshes off the UI thread so
     *  the change appears at once, reopening the Settings page when it is
     *  still the one showing. */
    private void change(Change edit) {
        try {
            edit.run();
        } catch (IllegalArgumentException refused) {
            // The reason is already readable.
            Ask.showMessageDialog(window, refused.getMessage(),
                    "Other AI usage", JOptionPane.WARNING_MESSAGE);
            return;
        } catch (java.io.IOException problem) {
            Ask.showMessageDialog(window,
                    "The tiles could not be saved.", "Other AI usage",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        timer.execute(() -> {
            refresh();
            SwingUtilities.invokeLater(() -> {
                if (window.onPage().equals("Settings")) {
                    window.openPage("Settings");
                }
            });
        });
    }

    /** Persists a choice and re-skins the window in place: a fresh MainWindow
     *  built under the new palette and fonts, carried over at the old bounds
     *  and shown on the same page, with the old one released. */
    private void setAppearance(Appearance appearance) {
        try {
            core.setAppearance(appearance);
        } catch (java.io.IOException reason) {
            // The choice still applies to this session; the file could not be written.
        }
        // Re-point the palette first, so the fresh window below paints from it.
        DarkStyle.setCurrent(theme());
        MainWindow old = window;
        MainWindow fresh = makeWindow();
        fresh.setBounds(old.getBounds());
        fresh.setExtendedState(old.getExtendedState());
        window = fresh;
        if (last != null) {
            fresh.show(last);
        }
        fresh.openPage("Settings");   // back where the switch was flipped
        fresh.setVisible(old.isVisible());
        if (linkDialog != null) {   // rebuilt lazily under the new theme
            linkDialog.dispose();
            linkDialog = null;
        }
        old.dispose();
    }

    /** Returns the exit code, or -1 once the window is coming up. */
    public static int start(Env env, PrintStream out) {
        return start(env, out, true);
    }

    public static int start(Env env, PrintStream out, boolean showWindow) {
        if (GraphicsEnvironment.isHeadless()) {
            out.println("The desktop window needs a graphical desktop.");
            return 1;
        }
        AppCore core;
        try {
            Path dir = AppDirs.dataDir(env);
            lock = AppLock.take(dir);
            if (lock == null) {
                out.println("Stintmon is already running.");
                if (showWindow && !askRunningCopy(dir)) {
                    Ask.showMessageDialog(null, "Stintmon is already running. "
                                    + "Open it from its icon in the tray.",
                            "Stintmon", JOptionPane.INFORMATION_MESSAGE);
                }
                return 0;
            }
            core = AppCore.open(env, dir);
        } catch (IOException problem) {
            out.println("The app data folder could not be opened.");
            return 1;
        }
        SwingUtilities.invokeLater(new DesktopApp(core, showWindow)::init);
        return -1;
    }

    /** Asks the running copy to open its window and waits briefly for its
     *  answer. */
    private static boolean askRunningCopy(Path dir) {
        try {
            ShowRequest.ask(dir);
            return ShowRequest.answered(dir, 3000);
        } catch (IOException ignored) {
            return false;
        }
    }

    private void init() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ReflectiveOperationException | UnsupportedLookAndFeelException ignored) {
            // Cross-platform look and feel is acceptable.
        }
        FitLabelUI.install();
        TextSize.follow(Toolkit.getDefaultToolkit()::getDesktopProperty);
        // Before the first window is built, so every component reads the
        // palette; a re-skin calls this again with the new one.
        DarkStyle.install(theme());
        // Follows focus changes across every window.
        Toolkit.getDefaultToolkit().addAWTEventListener(
                KeepFocus.follow(),
                AWTEvent.FOCUS_EVENT_MASK);
        actions = new StatePanel.Actions() {
            @Override public List<ProviderTile> apiTiles() {
                return DesktopApp.this.apiTiles();
            }

            @Override public String apiBudget(ProviderTile tile) {
                return spend == null ? null : spend.used(tile);
            }

            @Override public void accountDetails(AccountView account) {
                // Neon opens the full account page from this click; the other
                // looks keep their dialog.
                if (theme().neon) {
                    window.openPage("account:" + account.accountId);
                } else {
                    DisplayState current = last;
                    AccountView shown = current == null ? account : current.newest(account);
                    Dialogs.text(window, shown.alias, Texts.accountDetails(shown, now()));
                }
            }

            @Override public void openPage(String page) {
                window.openPage(page);
            }

            @Override public void sessionDetails(AccountView account, SessionView session) {
                // One session window, re-aimed when opened again.
                DisplayState current = last;
                int position = current == null ? 0
                        : Math.max(0, current.accounts.stream()
                                .map(a -> a.accountId).toList()
                                .indexOf(account.accountId));
                Theme skin = theme();
                sessionWindow.open(window,
                        current == null ? account : current.newest(account),
                        current == null ? session : current.newest(account, session),
                        now(), skin, skin.accent(position));
            }

            @Override public boolean expanded(SessionView session) {
                return expanded.contains(session.sessionId);
            }

            @Override public void toggleExpanded(SessionView session) {
                if (!expanded.remove(session.sessionId)) {
                    expanded.add(session.sessionId);
                }
                DisplayState current = last;
                if (current != null) {
                    window.show(current);
                }
            }

            @Override public void rename(AccountView account) {
                // Refreshes only when a new name was saved.
                if (Dialogs.rename(window, core, account)) {
                    timer.execute(DesktopApp.this::refresh);
                }
            }

            @Override public void addToCalendar(AccountView account, boolean seven) {
                var event = CalendarFile.event(core.phoneAliases(), account, seven, now());
                if (event == null) {
                    return;   // no live block on this account to schedule
                }
                try {
                    java.nio.file.Path ics = CalendarFile.write(core.dataDir(), event, now());
                    // Handing the file to Explorer opens it in the default calendar
                    // app; no process is kept and nothing is watched.
                    new ProcessBuilder(explorer(), ics.toString()).start();
                } catch (java.io.IOException ignored) {
                    // Explorer failing to start has no remedy worth showing.
                }
            }

            @Override public void setup(AccountView account) {
                Dialogs.setup(window, core, account);
                timer.execute(DesktopApp.this::refresh);
            }

            @Override public void hide(AccountView account) {
                if (Dialogs.confirmHide(window, account.alias)) {
                    timer.execute(() -> {
                        try {
                            core.setHidden(account.accountId, true);
                        } catch (java.io.IOException | IllegalArgumentException ignored) {
                            // Hiding the account is best effort.
                        }
                        refresh();
                    });
                }
            }

            @Override public void unhide(DisplayState.Hidden account) {
                timer.execute(() -> {
                    try {
                        core.setHidden(account.accountId(), false);
                    } catch (java.io.IOException | IllegalArgumentException ignored) {
                        // Showing the account again is best effort.
                    }
                    refresh();
                });
            }

            @Override public Dismissals dismissed() {
                return core.dismissed();
            }

            @Override public String outageBanner() {
                if (!core.outageCheck()) {
                    return null;
                }
                Long at;
                synchronized (outage) {
                    at = outage.bannerCheckedAt();
                }
                return at == null ? null : Outage.banner(at, now(),
                        java.time.ZoneId.systemDefault(),
                        usagemonitor.desktop.platform.ClockStyle.APP.h24());
            }

            @Override public void openStatusPage() {
                // Off the UI thread: opening a browser can block.
                timer.execute(() -> {
                    try {
                        java.awt.Desktop.getDesktop().browse(
                                usagemonitor.desktop.outage.StatusFetch.PAGE);
                    } catch (java.io.IOException
                            | UnsupportedOperationException
                            | SecurityException ignored) {
                        // No browser to open; nothing to show.
                    }
                });
            }

            @Override public void dismiss(OverviewFacts.RunOut fact) {
                timer.execute(() -> {
                    try {
                        core.setDismissed(fact.dismiss(core.dismissed()));
                    } catch (java.io.IOException ignored) {
                        // Saving is best effort.
                    }
                    refresh();
                });
            }

            @Override public usagemonitor.core.MeterPrefs meters() {
                return core.meterPrefs();
            }

            @Override public String meterKey(AccountView account) {
                return core.phoneAliases().getOrDefault(account.accountId, account.alias);
            }

            @Override public void setMainMeter(usagemonitor.core.MeterPrefs.Meter which) {
                saveMeters(core.meterPrefs().withMain(which, System.currentTimeMillis()));
            }

            @Override public void swapMeter(AccountView account) {
                saveMeters(core.meterPrefs().swapSides(
                        meterKey(account), !account.fiveHour.noLimit(),
                        account.contextMeter() != null, System.currentTimeMillis()));
            }

            @Override public void chooseSmallMeter(AccountView account,
                    usagemonitor.core.MeterPrefs.Meter which) {
                saveMeters(core.meterPrefs().chooseSmall(
                        meterKey(account), which, !account.fiveHour.noLimit(),
                        account.contextMeter() != null, System.currentTimeMillis()));
            }

            @Override public void chooseSmallTile(AccountView account,
                    String tile) {
                saveMeters(core.meterPrefs().chooseSmallTile(
                        meterKey(account), tile, System.currentTimeMillis()));
            }

            @Override public void chooseMeter(AccountView account,
                    usagemonitor.core.MeterPrefs.Meter which) {
                saveMeters(core.meterPrefs().chooseBig(
                        meterKey(account), which, !account.fiveHour.noLimit(),
                        account.contextMeter() != null, System.currentTimeMillis()));
            }

            @Override public usagemonitor.core.SessionOrder order() {
                return core.sessionOrder();
            }

            @Override public usagemonitor.android.logic.AlertBook alertBook() {
                // Demo mode shows fictional alerts; the record of real ones
                // stays hidden from that look.
                return last != null && last.demo ? null : alertBook.book();
            }

            @Override public RecentAlertsCard.Acts recentAlerts() {
                return recentActs;
            }

            @Override public void order(usagemonitor.core.SessionOrder order) {
                timer.execute(() -> {
                    try {
                        core.setSessionOrder(order);
                    } catch (java.io.IOException ignored) {
                        // The order keeps working in memory; the UI already
                        // moved.
                    }
                    refresh();
                });
            }

            @Override public WorkSplit.Window workWindow() {
                return workWindow;
            }

            @Override public void setWorkWindow(WorkSplit.Window chosen) {
                workWindow = chosen;
                timer.execute(DesktopApp.this::refresh);
            }

            @Override public void workHelp() {
                Dialogs.text(window, "Where the tokens went", WorkPanel.help());
            }

            @Override public void otherFormat() {
                Dialogs.text(window, "Other AI usage",
                        "Other AI usage: a tile you add and name, fed by a small JSON file on this computer that another tool writes. Stintmon only reads the file. It never signs in anywhere or calls any service.\n\n"
                        + "The file is one JSON object with these fields:\n"
                        + "percent: the share used, a number from 0 to 1000\n"
                        + "tokens: the tokens used, a whole number\n"
                        + "reset: when the limit resets, an ISO 8601 time with its offset, like 2026-11-21T04:00:00-07:00\n"
                        + "updated: when the numbers were written, the same kind of time\n\n"
                        + "percent or tokens must be there; the others may be left out (without updated, the file's own time is used). Other fields are ignored: never shown, kept or sent. The file must be a .json file with \"usage\" in its name, of at most 16 KB, not a link and not in a hidden folder. A tile is greyed when its numbers are more than 4 hours old, and hidden while its file is missing. Only the name you gave it and these numbers go to a paired phone.\n\n"
                        + "Example: {\"percent\": 42.5, \"reset\": \"2026-11-21T04:00:00-07:00\", \"updated\": \"2026-11-20T09:15:00-07:00\"}");
            }

            private void saveMeters(usagemonitor.core.MeterPrefs fresh) {
                timer.execute(() -> {
                    try {
                        core.setMeterPrefs(fresh);
                    } catch (java.io.IOException ignored) {
                        // The choice keeps working in memory; the card
                        // already moved.
                    }
                    refresh();
                });
            }
        };
        tray = TrayController.install(this::open, this::setDemo, this::openPhoneLink,
                scripts == null ? null : () -> timer.execute(scripts::skipStartRun),
                scripts == null ? () -> false : scripts::startRunPending,
                () -> Dialogs.about(window), this::quit);
        window = makeWindow();
        // Note real use (any key, click, move or wheel) so the idle timer
        // never locks out from under a moment the owner is still in front of.
        Toolkit.getDefaultToolkit().addAWTEventListener(
                event -> windowLock.used(System.currentTimeMillis()),
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                        | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        boolean start = showWindow || tray == null;
        if (start && !unlockedForUse()) {
            start = false;   // asked to open, but the PIN was not given
            if (tray == null) {
                quit();      // it was the only window, so not opening means not running
                return;
            }
        }
        window.setVisible(start);
        Path dataDir = core.dataDir();
        ShowRequest.take(dataDir);   // a stale request must not open the window
        PairRequest.clear(dataDir);  // nor may a code left by a crash
        new javax.swing.Timer(500, tick -> {
            lockIfIdle();   // goes first, so a fresh request can then re-open the window
            if (ShowRequest.take(dataDir)) {
                open();
            }
            // A relay address written by the settings window; "off" turns
            // relaying off.
            String relayAddress = RelayRequest.take(dataDir);
            if (relayAddress != null) {
                applyRelayRequest(
                        "off".equals(relayAddress) ? null : relayAddress);
            }
            // A pairing code asked for by the settings window.
            if (PairRequest.take(dataDir)) {
                answerPairRequest(dataDir);
            }
        }).start();
        if (scripts != null) {
            // Stops the scripts when the VM exits.
            Runtime.getRuntime()
                    .addShutdownHook(new Thread(scripts::close, "scripts-stop"));
        }
        try {
            // Restores the saved link settings.
            link.setTunnel(core.tunnel());
            link.setMailbox(core.relay());
            link.setRelayScripts(core.relayScripts());
            link.setPcName(core.pcName());
            if (core.bluetooth() && link.bluetoothAvailable()) {
                link.setBluetooth(true);
            }
        } catch (IOException | IllegalArgumentException reason) {
            // A bad saved setting leaves the link as it is.
        }
        if (scripts != null) {
            // Sends the new list out and repaints the window.
            scripts.onChange(() -> {
                timer.execute(this::scriptsChanged);
                SwingUtilities.invokeLater(window::scriptsChanged);
            });
            link.setScripts(scripts);
            // Notes go to the tray, on the UI thread.
            scripts.onNotice(message ->
                    SwingUtilities.invokeLater(() -> {
                        if (tray != null) {
                            tray.note(message);
                        }
                    }));
            scripts.onAsk(script -> SwingUtilities.invokeLater(
                    () -> startAsks.ask(java.util.List.of(script.id()))));
            scripts.onAskAtStart(indices -> SwingUtilities.invokeLater(
                    () -> startAsks.ask(indices)));
            timer.execute(() -> scripts.startSaved(shiftAtStart));
        }
        if (core.phoneLink()) {
            timer.execute(() -> {
                try {
                    link.start();
                } catch (java.io.IOException ignored) {
                    // Offers nothing; the desktop keeps working.
                }
            });
        }
        timer.scheduleWithFixedDelay(this::refresh, 0, REFRESH_SECONDS, TimeUnit.SECONDS);
        outageTimer.scheduleWithFixedDelay(this::outageTick, 5, 30, TimeUnit.SECONDS);
    }

    /** Checks the status page when its interval is up, on its own
     *  worker, and only refreshes when the banner changes. */
    private void outageTick() {
        if (!core.outageCheck()) {
            return;   // the checkbox just turned it off
        }
        long now = System.currentTimeMillis();
        synchronized (outage) {
            if (!outage.due(now)) {
                return;
            }
        }
        Outage.Reading reading = usagemonitor.desktop.outage.StatusFetch.check();
        boolean changed;
        synchronized (outage) {
            Long before = outage.bannerCheckedAt();
            // The check may have been turned off while the read was out;
            // the answer is dropped then.
            if (!core.outageCheck()) {
                return;
            }
            outage.result(reading, now);
            changed = !Objects.equals(before, outage.bannerCheckedAt());
        }
        if (changed) {
            // Repaint only when the banner changed.
            timer.execute(this::refresh);
        }
    }

    /** The time of the last refresh, or the clock before the first. */
    private long now() {
        DisplayState current = last;
        return current == null ? System.currentTimeMillis() : current.atMillis;
    }

    private void refresh() {
        try {
            zoneWatch.check(System.currentTimeMillis());
            usagemonitor.desktop.platform.ClockStyle.APP
                    .check(System.currentTimeMillis());
            DisplayState state = core.refresh(System.currentTimeMillis());
            last = state;
            sendToPhones(state);
            if (scripts != null && !scripts.forPhones().equals(scriptsSent)) {
                scriptsChanged();
            }
            // Checks the saved API keys off this worker, one check at a time.
            if (ownKeys != null && checkingKeys.compareAndSet(false, true)) {
                watchWork.execute(() -> {
                    try {
                        boolean changed = false;
                        for (Provider provider : ownKeys.saved()) {
                            ProviderTile checked = ownKeys.last(provider);
                            changed |= ownKeys.check(provider) != checked;
                        }
                        if (changed) {
                            // The settings page shows the keys' state; tell it.
                            SwingUtilities.invokeLater(() -> {
                                if (settings != null) {
                                    settings.keysChecked();
                                }
                            });
                        }
                    } finally {
                        checkingKeys.set(false);
                    }
                });
            }
            // Reads the watch list off this worker when due, never two
            // reads at once.
            if (scripts != null && scripts.watch().due()
                    && watching.compareAndSet(false, true)) {
                watchWork.execute(() -> {
                    try {
                        scripts.watch().check();
                    } finally {
                        watching.set(false);
                        SwingUtilities.invokeLater(window::scriptsChanged);
                    }
                });
            }
            SwingUtilities.invokeLater(() -> {
                window.show(state);
                sessionWindow.update(state);
                if (tray != null) {
                    tray.show(state);
                }
            });
            tellSpending(state);
        } catch (RuntimeException problem) {
            // A failed refresh must not stop the next one.
        }
    }

    /** Tells the phones when the script list they would get has changed. */
    private void scriptsChanged() {
        if (scripts == null) {
            return;
        }
        ScriptList current = scripts.forPhones();
        if (!current.equals(scriptsSent)) {
            scriptsSent = current;
            link.scriptsChanged();
        }
    }

    /** The accounts with no 5-hour limit. */
    static Set<String> weekly(DisplayState state) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (AccountView account : state.accounts) {
            if (account.fiveHour.noLimit()) {
                ids.add(account.accountId);
            }
        }
        return ids;
    }

    /** Each session's number, by session id, live and ended. */
    private static Map<String, Integer> numbers(DisplayState state) {
        Map<String, Integer> all = new HashMap<>();
        for (AccountView account : state.accounts) {
            account.sessions.forEach(s -> all.put(s.sessionId, s.number));
            account.closed.forEach(s -> all.put(s.sessionId, s.number));
        }
        return all;
    }

    /** Applies an order sent from a phone; runs on the refresh worker. */
    private void phoneOrder(NumberedOrder order) {
        DisplayState current = last;
        if (current == null || current.demo) {
            return;   // demo data is not real usage to reorder
        }
        Map<Integer, String> visible = new HashMap<>();
        numbers(current).forEach((id, number) -> visible.put(number, id));
        try {
            if (core.takeOrder(order, visible)) {
                refresh();   // republish the new positions
            }
        } catch (java.io.IOException ignored) {
            // Saving is best effort.
        }
    }

    /** Publishes one refresh to the phones and the status file, and shows
     *  and logs the alerts it raises. */
    private void sendToPhones(DisplayState state) {
        try {
            if (link.followAddresses()) {
                linkChanged();
            }
        } catch (IOException problem) {
            linkChanged();
        }
        HistoryNumbers history = state.demo ? null
                : core.historyNumbers(state.accounts.stream().map(a -> a.accountId).toList(),
                        weekly(state), state.atMillis, ZoneId.systemDefault());
        LinkPayload payload = payloads.build(state, core.phoneAliases(), core.notifyPrefs(),
                core.meterPrefs(), details(), history, true);
        if (payload != null) {
            long at = System.currentTimeMillis();
            NotifyPrefs prefs = core.notifyPrefs();
            boolean alerting = tray != null && prefs.on
                    && !prefs.quietAt(at, ZoneId.systemDefault()) && alerts.primed();
            Long idle = PcIdle.idleMs();
            // In use only while alerts would show here and the PC saw input
            // in the last two minutes.
            payload = PayloadBuilder.withOrder(payload.withPcInUse(idle == null ? null
                    : Boolean.valueOf(alerting && idle < 120000L)),
                    core.sessionOrder(), core.sessionOrderAt(), numbers(state));
        }
        long now = System.currentTimeMillis();
        List<PhoneAlerts.Alert> fired = alerts.check(payload,
                scripts == null ? null : scripts.forPhones(), core.notifyPrefs(),
                now, ZoneId.systemDefault(), ClockStyle.APP.h24());
        boolean raised = !fired.isEmpty();
        List<PhoneAlerts.Alert> kept = alertBook.keep(fired, now);
        List<PhoneAlerts.Alert> shown = PhoneAlerts.mergeErrors(kept, null);
        // Muted by either keep: the one above and the one for held alerts.
        List<PhoneAlerts.Alert> muted = new ArrayList<>(alertBook.lastMuted());
        List<PhoneAlerts.Alert> held = alertBook.keep(alerts.lastHeld(), now);
        muted.addAll(alertBook.lastMuted());
        link.publish(payload, raised);
        try {
            statusFile.update(state.demo ? null : payload, core.statusFile(), now);
        } catch (IOException | RuntimeException problem) {
            // The status file is best effort.
        }
        boolean hasTray = tray != null;
        shown.forEach(alert -> alertLog.add(alert, hasTray ? "shown" : "not shown: no tray"));
        held.forEach(alert -> alertLog.add(alert, "held back: quiet hours"));
        muted.forEach(alert -> alertLog.add(alert, "held back: muted"));
        if (!state.demo) {
            Map<Integer, String> byNumber = new HashMap<>();
            numbers(state).forEach((id, number) -> byNumber.put(number, id));
            var seen = AlertFollowUp.seen(payload, byNumber, core::resumed);
            followUps.check(seen, now).forEach(alertLog::followUp);
            followUps.alerted(kept, seen);
        }
        if (!shown.isEmpty() && hasTray) {
            SwingUtilities.invokeLater(() -> shown.forEach(tray::toast));
        }
    }

    private NotifyPanel notifyPage() {
        List<NotifyPanel.Acct> accounts = new ArrayList<>();
        DisplayState current = last;
        Map<String, String> phoneNames = core.phoneAliases();
        if (current != null && !current.demo) {
            for (AccountView account : current.accounts) {
                String phoneName = phoneNames.get(account.accountId);
                if (phoneName != null) {
                    accounts.add(new NotifyPanel.Acct(phoneName,
                            phoneName.equals(account.alias) ? phoneName
                                    : account.alias + " (" + phoneName + " on phones)",
                            !account.fiveHour.noLimit()));
                }
            }
        }
        return new NotifyPanel(theme(), new NotifyPanel.Store() {
            @Override public NotifyPrefs get() {
                return core.notifyPrefs();
            }

            @Override public void set(NotifyPrefs prefs) {
                try {
                    core.setNotifyPrefs(prefs);
                } catch (IOException ignored) {
                    // The choice keeps working in memory.
                }
            }
        }, accounts, tray != null, new NotifyPanel.Lists() {
            @Override public AlertBook book() {
                return last != null && last.demo ? null : alertBook.book();
            }

            @Override public long now() {
                return System.currentTimeMillis();
            }

            @Override public ZoneId zone() {
                return ZoneId.systemDefault();
            }

            @Override public void undoMute(AlertBook.Mute mute) {
                alertBook.undoMute(mute.id());
                redraw();
            }

            @Override public void undoMark(AlertBook.Mark mark) {
                if (alertBook.undoMark(mark.id())) {
                    alertLog.unmark(mark.id());
                }
                redraw();
            }
        });
    }

    private void linkChanged() {
        SwingUtilities.invokeLater(() -> {
            if (linkDialog != null) {
                linkDialog.changed();
            }
        });
    }

    /** Switches the relay to a new address, or off for null. */
    private void applyRelayRequest(String address) {
        // Own thread, so neither the UI nor the refresh worker waits on it.
        Thread worker = new Thread(() -> {
            try {
                core.setRelay(address);
                link.setTunnel(core.tunnel());
                link.setMailbox(core.relay());
            } catch (java.io.IOException | IllegalArgumentException ignored) {
                // The old relay stays in effect.
            }
            SwingUtilities.invokeLater(this::linkChanged);
        }, "set-relay");
        worker.setDaemon(true);
        worker.start();
    }

    /** Makes a pairing code and writes it where the settings window waits;
     *  null when none could be made. On its own thread, off the UI thread. */
    private void answerPairRequest(Path dataDir) {
        Thread worker = new Thread(() -> {
            String uri;
            try {
                uri = link.offerPairing().toUri();
            } catch (IllegalStateException dead) {
                uri = null;
            }
            try {
                PairRequest.answer(dataDir, uri);
            } catch (IOException ignored) {
                // Best effort.
            }
        }, "pair-link");
        worker.setDaemon(true);
        worker.start();
    }

    private void openPhoneLink() {
        if (!window.isVisible() && !unlockedForUse()) {
            return;   // it shows pairing details
        }
        if (linkDialog == null) {
            linkDialog = new PhoneLinkDialog(window, core, link,
                    () -> timer.execute(() -> {
                        DisplayState current = last;
                        if (current != null) {
                            sendToPhones(current);
                        }
                    }));
        }
        linkDialog.open();
    }

    private void setDemo(boolean demo) {
        timer.execute(() -> {
            try {
                core.setDemo(demo);
            } catch (java.io.IOException ignored) {
                // Still switched for this session.
            }
            refresh();
        });
    }

    private void open() {
        // A tray click or a second launch funnels here; from the tray the
        // window is hidden, so this is the real door back in.
        if (!window.isVisible() && !unlockedForUse()) {
            return;   // the PIN was not given; stay in the tray
        }
        window.setVisible(true);
        int state = window.getExtendedState();
        if ((state & Frame.ICONIFIED) != 0) {
            window.setExtendedState(state & ~Frame.ICONIFIED);
        }
        window.toFront();
        window.requestFocus();
    }

    private void deleteAll() {
        Boolean deleteScriptsToo = DeleteAllDialog.ask(window);
        if (deleteScriptsToo == null) {
            return;
        }
        // Each account's status-line setup, for the restore note; if one
        // can't be checked, nothing is deleted.
        Map<String, StatusLineSetup> forRestore = new java.util.LinkedHashMap<>();
        for (var account : core.accounts()) {
            // A second account with the same name gets its id added.
            String label = forRestore.containsKey(account.alias())
                    ? account.alias() + " (" + account.id() + ")" : account.alias();
            try {
                forRestore.put(label,
                        core.setup(account.id(), StatusLineSetup.Access.USER_CONSENTED));
            } catch (RuntimeException cannotLook) {
                Ask.showMessageDialog(window,
                        label + ": its settings.json can't be checked, so nothing was deleted.",
                        "Delete all Stintmon data", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        DeleteAll.Report report = DeleteAll.run(forRestore,
                startup, link::forgetAllPhones, this::stopEverything,
                DesktopApp::letGoOfLock, core.dataDir(), deleteScriptsToo);
        DeleteAllDialog.show(window, report, core.dataDir());
        if (report.wiped()) {
            quit();
        }
    }

    /** Stops handing out work and waits briefly for the one in flight to
     *  finish, so files touched by delete-all are not written under its
     *  feet. */
    private void stopEverything() {
        timer.shutdownNow();
        watchWork.shutdownNow();
        try {
            timer.awaitTermination(3, TimeUnit.SECONDS);
            watchWork.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();   // the dialog still comes up
        }
        link.close();
        if (scripts != null) {
            scripts.close();
        }
    }

    private static void letGoOfLock() {
        if (lock != null) {
            try {
                lock.close();
            } catch (IOException ignored) {
                // The file is going away in a moment anyway.
            }
            lock = null;
        }
    }

    private void quit() {
        timer.shutdownNow();
        watchWork.shutdownNow();
        link.close();     // stop the phone link
        if (scripts != null) {
            scripts.close();
        }
        if (tray != null) {
            tray.remove();
        }
        window.dispose();
        System.exit(0);
    }

    private interface Change {
        void run() throws java.io.IOException;
    }

    private interface BudgetChange {
        void on(SpendBudgets budgets) throws java.io.IOException;
    }
}
