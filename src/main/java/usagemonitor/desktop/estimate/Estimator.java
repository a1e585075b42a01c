package usagemonitor.desktop.estimate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import usagemonitor.core.TimeAhead;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.statusline.Snapshot;

/**
 * Keeps the measured rates and turns a snapshot plus the tokens counted since into a number, and says whether that number is
 * Claude's or estimated. How the rates are measured is in {@link Calibration}.
 */
public final class Estimator {

    /** How long a measured rate may be used. */
    public static final long RATIO_MAX_AGE_MS = 30L * 24 * 60 * 60_000;

    /**
     * One rate per window kind, measured and used independently.
     */
    private final Map<WindowKind, Calibration.Ratio> ratios = new EnumMap<>(WindowKind.class);
    /**
     * A saved file whose rates are not merged yet. It is null once read or found malformed.
     */
    private Path unread;

    public Estimator() {
    }

    public Estimator(Map<WindowKind, Calibration.Ratio> ratios) {
        this.ratios.putAll(ratios);
    }

    /** The rates in use. */
    public Map<WindowKind, Calibration.Ratio> ratios() {
        look();
        return new EnumMap<>(ratios);
    }

    /** Takes the rates measured between these readings for each window kind; returns whether any rate changed. */
    public boolean calibrate(List<Snapshot> snapshots, TokenSeries series) {
        return calibrate(snapshots, series, Long.MAX_VALUE - TimeAhead.SLACK_MS);
    }

    /**
     * Takes the rates measured between these readings for each window kind; returns whether any rate changed. A measurement replaces
     * a different one that is not newer only when the kept one is stamped ahead of now.
     */
    public boolean calibrate(List<Snapshot> snapshots, TokenSeries series, long nowMillis) {
        look();
        boolean changed = false;
        for (WindowKind kind : WindowKind.values()) {
            final Calibration.Ratio measured = Calibration.measure(snapshots, kind, series);
            final Calibration.Ratio previous = ratios.get(kind);
            // A rate that equals the kept one is not a change. A rate older than the kept one is
            // taken only when the kept one is stamped ahead of now.
            final boolean better = measured != null && (previous == null
                                                        || (!measured.equals(previous)
                                                            && measured.measuredAtMillis() >= previous.measuredAtMillis())
                                                        || TimeAhead.is(previous.measuredAtMillis(), nowMillis));
            if (better) {
                ratios.put(kind, measured);
                changed = true;
            }
        }
        return changed;
    }

    /** The rate to estimate this window with, if a usable one has been measured. */
    public Calibration.Ratio ratio(WindowKind kind, long nowMillis) {
        look();
        final Calibration.Ratio ratio = ratios.get(kind);
        // A rate over 30 days old, or stamped ahead of now, is not used.
        if (ratio != null
            && nowMillis - ratio.measuredAtMillis() <= RATIO_MAX_AGE_MS
            && !TimeAhead.is(ratio.measuredAtMillis(), nowMillis)) {
            return ratio;
        }
        return null;
    }

    /** The number to show for one window, of one kind, right now. */
    public Estimate estimate(WindowKind kind, Snapshot snapshot, TokenSeries series, long nowMillis) {
        // Only the five-hour window can be reported as absent for the account.
        if (kind == WindowKind.FIVE_HOUR && snapshot != null && snapshot.noFiveHour) {
            return Estimate.noLimit(kind);
        }
        final Snapshot.Window window = kind.of(snapshot);
        if (window == null) {
            return Estimate.noData(kind);
        }
        final long asOfMillis = snapshot.receivedAtMillis;
        final Calibration.Ratio ratio = ratio(kind, nowMillis);
        // The window has reset since the reading, so its number belongs to the old window and is
        // not used as a base.
        if (window.resetsAtMillis > 0 && nowMillis >= window.resetsAtMillis) {
            if (ratio == null) {
                return new Estimate(kind, Estimate.State.RESET_NO_DATA, null, window.pct, asOfMillis, window.resetsAtMillis);
            }
            // Tokens before the reset, or before the reading, are not counted on the new window.
            // For example, 0.00002 × 150,000 tokens gives 3.
            final double since = series.sum(Math.max(window.resetsAtMillis, asOfMillis), nowMillis);
            final double pct = Math.min(ratio.pctPerToken() * since, 100.0);
            return new Estimate(kind, Estimate.State.AFTER_RESET, pct, window.pct, asOfMillis, window.resetsAtMillis);
        }
        final double since = series.sum(asOfMillis, nowMillis);
        // With no rate or nothing counted since the reading, Claude's number is shown unchanged.
        if (ratio == null || since <= 0) {
            return new Estimate(kind, Estimate.State.REAL, window.pct, window.pct, asOfMillis, window.resetsAtMillis);
        }
        /*
         * Capped at 100, or at Claude's last number when that is already higher.
         */
        final double pct = Math.min(window.pct + ratio.pctPerToken() * since, Math.max(100.0, window.pct));
        return new Estimate(kind, Estimate.State.ESTIMATE, pct, window.pct, asOfMillis, window.resetsAtMillis);
    }

    private void look() {
        if (unread != null) {
            try {
                // Lazy reads pass false. Only load passes true.
                read(false);
            } catch (IOException e) {
                // Left unread; tried again on the next use.
            }
        }
    }

    private void read(boolean waitIfBusy) throws IOException {
        final Map<WindowKind, Calibration.Ratio> read = new EnumMap<>(WindowKind.class);
        try {
            if (Files.exists(unread)) {
                final Map<String, Object> doc = Json.parseObject(waitIfBusy ? AtomicFiles.readString(unread) : AtomicFiles.readNow(unread));
                for (WindowKind kind : WindowKind.values()) {
                    final Map<String, Object> section = Json.obj(doc, kind.key);
                    final Double r = Json.num(section, "r");
                    final Long reset = Json.lng(section, "reset");
                    final Long at = Json.lng(section, "at");
                    // A rate that is zero, negative, NaN or infinite, or a missing or non-positive
                    // time, drops that kind. A missing reset becomes -1.
                    if (r != null && r > 0 && Double.isFinite(r) && at != null && at > 0) {
                        read.put(kind, new Calibration.Ratio(r, reset == null ? -1 : reset, at));
                    }
                }
            }
        } catch (JsonException mangled) {
            // A malformed file gives no rates and is not retried. An IOException leaves unread
            // set, so it is retried.
            read.clear();
        }
        unread = null;
        /*
         * The newer measurement wins; on a tie the in-memory rate stays.
         */
        read.forEach((kind, ratio) -> ratios.merge(kind, ratio, (mine, theirs) -> theirs.measuredAtMillis() > mine.measuredAtMillis() ? theirs : mine));
    }

    public void save(Path file) throws IOException {
        if (unread != null) {
            // Pending rates from disk are merged first, so newer ones there are kept rather than
            // overwritten.
            read(false);
        }
        final Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("v", 1L);
        for (Map.Entry<WindowKind, Calibration.Ratio> e : ratios.entrySet()) {
            final Map<String, Object> section = new LinkedHashMap<>();
            section.put("r", e.getValue().pctPerToken());
            section.put("reset", e.getValue().windowResetsAtMillis());
            section.put("at", e.getValue().measuredAtMillis());
            doc.put(e.getKey().key, section);
        }
        Files.createDirectories(file.getParent());
        AtomicFiles.writeString(file, Json.write(doc));
    }

    /**
     * Restores the rates saved at this path. A missing or malformed file gives no rates; a read that fails is tried again on the next
     * use.
     */
    public static Estimator load(Path file) {
        final Estimator estimator = new Estimator();
        // read works from unread, so the path must be set first.
        estimator.unread = file;
        try {
            estimator.read(true);
        } catch (IOException couldnt) {
            // Left unread; tried again on the next use.
        }
        return estimator;
    }

}
