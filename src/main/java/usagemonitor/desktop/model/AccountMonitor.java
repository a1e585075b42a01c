package usagemonitor.desktop.model;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import usagemonitor.desktop.accounts.Account;
import usagemonitor.desktop.estimate.Calibration;
import usagemonitor.desktop.estimate.Estimator;
import usagemonitor.desktop.estimate.TokenSeries;
import usagemonitor.desktop.estimate.WindowKind;
import usagemonitor.desktop.history.HistoryRecorder;
import usagemonitor.desktop.history.HistoryStore;
import usagemonitor.desktop.safety.PathGuard;
import usagemonitor.desktop.statusline.Spool;
import usagemonitor.desktop.statusline.StatusLineHook;
import usagemonitor.desktop.statusline.StatusStore;
import usagemonitor.desktop.transcripts.AutoCompactSetting;
import usagemonitor.desktop.transcripts.Session;
import usagemonitor.desktop.transcripts.TranscriptScanner;

/**
 * Watches one account: tails its transcripts and its statusLine spool, keeps its measured rates, and builds its view
 * on each tick. The rates are kept in {@code calibration/<account>.json} in the data folder.
 */
public final class AccountMonitor {

    private Account account;
    private final TranscriptScanner scanner;
    private final StatusStore store;
    private final Path calibration;
    private final Estimator estimator;

    private TokenSeries series;
    /** The scanner's change count the series was built from. */
    private long seriesChanges;
    private boolean calibrationUnsaved;
    private ModelBuilder.CompactChoice choice = ModelBuilder.CompactChoice.NONE;
    /** When history was last recorded, Long.MIN_VALUE before the first time. */
    private long recordedAt = Long.MIN_VALUE;

    public AccountMonitor(Account account, Path dataDir) {
        this.account = account;
        this.scanner = new TranscriptScanner(account.configDir());
        this.store = new StatusStore(new Spool(dataDir, account.id()));
        this.calibration = PathGuard.checkAppData(dataDir,
                dataDir.resolve("calibration").resolve(account.id() + ".json"));
        this.estimator = Estimator.load(calibration);
    }

    /** The compact threshold the user typed, and whether the context meter uses it. */
    public void compactChoice(ModelBuilder.CompactChoice choice) {
        this.choice = choice == null ? ModelBuilder.CompactChoice.NONE : choice;
    }

    /** Takes the account's new alias or hidden flag. */
    public void rename(Account renamedOrHidden) {
        this.account = renamedOrHidden;
    }

    /**
     * Reads what is new and builds the account's view. The spool is pruned against {@code keepTime}, the clock held
     * back through a jump, and checked for future times against {@code now}.
     */
    public AccountView update(long now, long keepTime) {
        scanner.scan(now);
        try {
            store.refresh(now, keepTime);
        } catch (IOException e) {
            // The spool could not be read just now: the last readings stay.
        }
        if (series == null || scanner.changes() != seriesChanges) {
            series = new TokenSeries(scanner.records(), series);
            seriesChanges = scanner.changes();
        }
        if (estimator.calibrate(store.history(), series, now) || calibrationUnsaved) {
            try {
                estimator.save(calibration);
                calibrationUnsaved = false;
            } catch (IOException e) {
                calibrationUnsaved = true;
            }
        }
        Path settings = account.configDir().resolve(PathGuard.SETTINGS);
        ModelBuilder.Inputs inputs = new ModelBuilder.Inputs(scanner.sessions(), store.seen(), store.limits(),
                store.alive(), scanner.projectsMissing(), scanner.badLines(), store.history(), store.windows(),
                (folder, model, at) -> compactSetting(settings, folder, model), choice);
        return ModelBuilder.build(account.id(), account.alias(), inputs, estimator, series, now);
    }

    private static Long compactSetting(Path settings, String folder, String model) {
        try {
            return AutoCompactSetting.read(settings, folder == null ? null : Path.of(folder), model);
        } catch (InvalidPathException e) {
            return AutoCompactSetting.read(settings, null, model);
        }
    }

    /**
     * Adds the hours and limit windows read so far to the history, at most every {@link HistoryRecorder#EVERY_MS}
     * or when the clock went back. Nothing is recorded before the first update.
     */
    public void recordHistory(HistoryStore history, long now) throws IOException {
        if (series == null || now >= recordedAt && now < recordedAt + HistoryRecorder.EVERY_MS) return;
        history.record(HistoryRecorder.hours(account.id(), scanner.records(), scanner.sessions(), Long.MIN_VALUE, now),
                HistoryRecorder.windows(account.id(), store.history(), series, now));
        recordedAt = now;
    }

    /** The Claude Code processes the statusLine hook saw, by process id, with the names of the sessions they ran. */
    public Map<Long, Set<String>> scanSessions() {
        Map<Long, Set<String>> found = new HashMap<>();
        store.codes().forEach((key, codes) -> {
            Session session = scanner.sessions().get(key);
            String name = session == null ? ModelBuilder.shortId(key) : ModelBuilder.label(session);
            for (StatusLineHook.Code code : codes) {
                found.computeIfAbsent(code.pid(), pid -> new TreeSet<>()).add(name);
            }
        });
        return found;
    }

    /** The weekly percentage one token costs, as last measured, or null when no usable rate is known. */
    public Double weeklyPctPerToken() {
        Calibration.Ratio ratio = estimator.ratio(WindowKind.SEVEN_DAY, System.currentTimeMillis());
        return ratio == null ? null : ratio.pctPerToken();
    }

    /** How the session last moved on after a tool call or an error, or null when it is not known here. */
    public Session.Resume resumed(String sessionId) {
        Session session = scanner.sessions().get(sessionId);
        return session == null ? null : session.resumed();
    }

    /** The name a session is shown by, or null when this account does not know it. */
    public String sessionName(String sessionId) {
        Session session = scanner.sessions().get(sessionId);
        return session == null ? null : ModelBuilder.label(session);
    }
}
