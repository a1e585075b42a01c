package usagemonitor.desktop.app;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import usagemonitor.android.logic.AlertBook;
import usagemonitor.android.logic.PhoneAlerts;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.SavedFile;
import usagemonitor.desktop.safety.PathGuard;

/**
 * Keeps an {@link AlertBook} in a file, rewritten whole on every save. Marks and mutes are only
 * accepted once the file has been read; alerts kept before that are remembered with their time
 * and added again to the book once the file loads.
 */
public final class AlertBookFile {
    public static final String FILE = "alert-book.json";

    /** Largest file size that is read back. */
    static final long MAX_BYTES = 4L << 20;

    private final Path file;
    private final SavedFile saved;
    private AlertBook book = new AlertBook();

    private final List<Early> early = new ArrayList<>();
    private boolean unsaved;
    private final LongSupplier keepNow;
    private List<PhoneAlerts.Alert> lastMuted = List.of();

    private record Early(PhoneAlerts.Alert alert, long at) {
    }

    public AlertBookFile(Path file) {
        // Long.MAX_VALUE sets no cap: the stored time is always the caller's now.
        this(file, () -> Long.MAX_VALUE);
    }

    /** {@code keepNow} caps the time stored with each kept alert. */
    public AlertBookFile(Path file, LongSupplier keepNow) {
        this.keepNow = keepNow;
        this.file = PathGuard.checkAppData(file, file.resolve(FILE));
        this.saved = new SavedFile(this.file, MAX_BYTES, this::load);
        saved.look();
    }

    private void load(String json) {
        AlertBook fromDisk = AlertBook.fromJson(json);
        // The book on disk replaces the one in memory, so alerts kept before the read are added
        // again here; without this they would be lost.
        for (Early e : early) {
            fromDisk.add(e.alert(), e.at());
        }
        book = fromDisk;
    }

    private void save() {
        // Marked unsaved first, so a failed write is retried by the next trySave.
        unsaved = true;
        trySave();
    }

    /** Writes the book when there are unsaved changes. */
    private void trySave() {
        if (!unsaved) {
            return;
        }
        try {
            saved.need();
            AtomicFiles.writeString(file, book.toJson());
            // Cleared only after the write succeeds.
            unsaved = false;
        } catch (IOException ignored) {
            // Stays unsaved; the next save tries again.
        }
    }

    /**
     * Returns the live book, not a copy.
     */
    public synchronized AlertBook book() {
        return book;
    }

    private boolean known() {
        saved.look();
        return !saved.busy();
    }

    public synchronized List<PhoneAlerts.Alert> keep(List<PhoneAlerts.Alert> alerts, long now) {
        // Read once, so one batch is treated the same throughout.
        boolean known = known();
        List<PhoneAlerts.Alert> kept = new ArrayList<>();
        List<PhoneAlerts.Alert> muted = new ArrayList<>();
        for (PhoneAlerts.Alert a : alerts) {
            // Muted alerts are neither added nor saved; they are reported through lastMuted.
            if (book.muted(a, now)) {
                muted.add(a);
                continue;
            }
            // Never later than keepNow.
            long at = Math.min(now, keepNow.getAsLong());
            book.add(a, at);
            if (!known) {
                // Added again once the file loads.
                early.add(new Early(a, at));
            }
            kept.add(a);
        }
        // Replaced on every call, so it holds only the latest batch; the list is empty when
        // nothing was muted.
        lastMuted = List.copyOf(muted);
        if (!kept.isEmpty()) {
            unsaved = true;
        }
        // Also runs when nothing was kept, so an earlier failed write is retried.
        trySave();
        return List.copyOf(kept);
    }

    public synchronized List<PhoneAlerts.Alert> lastMuted() {
        return lastMuted;
    }

    public synchronized boolean markFalse(String entryId, long at) {
        // Refused until the file has been read, because load replaces the book and replays only
        // the early alerts, which would drop a mark made before the read.
        boolean done = known() && book.markFalse(entryId, at);
        if (done) {
            save();
        }
        return done;
    }

    public synchronized boolean undoMark(String alertId) {
        boolean done = known() && book.undoMark(alertId);
        if (done) {
            save();
        }
        return done;
    }

    public synchronized AlertBook.Mute mute(
            AlertBook.Entry entry, AlertBook.Scope scope, AlertBook.Length length,
            long at, ZoneId zone) {
        // Null when the file is not read yet or when the book makes no mute.
        AlertBook.Mute result = known() ? book.mute(entry, scope, length, at, zone) : null;
        if (result != null) {
            save();
        }
        return result;
    }

    public synchronized boolean undoMute(String alertId) {
        boolean done = known() && book.undoMute(alertId);
        if (done) {
            save();
        }
        return done;
    }
}
