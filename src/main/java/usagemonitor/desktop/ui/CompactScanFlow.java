package usagemonitor.desktop.ui;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import usagemonitor.desktop.transcripts.CompactScan;
import usagemonitor.core.ContextFill;

/**
 * What it says while the app reads other programs' command lines, and where the
 * answer goes.
 *
 * <p>An accepted answer is passed through {@link ContextFill#tokens}, the
 * field's own normaliser, before it is handed on.</p>
 */
final class CompactScanFlow {

    private CompactScanFlow() {
    }

    /**
     * Shown before anything is read, so the reading is never a surprise.
     */
    static final List<String> EXPLAIN = List.of(
            "Stintmon reads the launch command line of Claude Code programs "
                    + "running under your Windows account, right now, once.",
            "Command lines can include prompts or keys. Stintmon keeps only "
                    + "the auto-compact number and discards the rest at once, "
                    + "without saving, showing or sending it.",
            "Nothing leaves this PC.",
            "You can type the number in yourself instead.");

    /** What the choice dialog's buttons say. */
    static final List<String> CHOICES = List.of("Scan once", "Cancel");

    /** What the offer's buttons say - and "Not now" never writes. */
    static final List<String> OFFER = List.of("Use it", "Not now");

    /** One scan at a time. */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    /**
     * Turns a scan into what the wizard may do - notes to show, and offers to
     * act on. No dialogs of its own, so the flow is testable.
     *
     * @param take asked with each offer's question, in order; the first it
     *             accepts is used
     * @return the number to fill, or null to fill nothing
     */
    static String after(CompactScan.Result result, Map<Long, Set<String>> stored,
            Consumer<List<String>> say, Predicate<String> take) {
        // A null result shows nothing and fills nothing.
        if (result == null) {
            return null;
        }
        List<String> notes = result.notes();
        List<CompactScan.Offer> offers = CompactScan.offers(result, stored);
        // With neither notes nor offers, this fallback line still appears, so a scan always ends
        // with a reply.
        if (notes.isEmpty() && offers.isEmpty()) {
            notes = List.of("You can type the number in yourself instead.");
        }
        if (!notes.isEmpty()) {
            say.accept(notes);
        }
        for (CompactScan.Offer offer : offers) {
            // Offers are asked in order, and the first one accepted ends the loop, so later offers
            // are never asked. If every offer is declined, the result is null.
            if (take.test(offer.question())) {
                return ContextFill.tokens(offer.value());
            }
        }
        return null;
    }

    /**
     * Runs the whole flow: explain, scan off the EDT, report, offer.
     *
     * @param parent owns the dialogs
     * @param scan   the read
     * @param stored what the watcher saw
     * @param fill   receives the value the user chose to use
     */
    static void press(Component parent, Supplier<CompactScan.Result> scan,
            Supplier<Map<Long, Set<String>>> stored, Consumer<String> fill) {
        // This check only skips the explanation while a scan runs. The compareAndSet below is what
        // claims the single slot.
        if (RUNNING.get()) {
            return;
        }
        int chosen = Ask.showOptionDialog(parent, text(EXPLAIN),
                "Find your auto-compact window", JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, CHOICES.toArray(), "Cancel");
        // Anything but index 0 means no scan: Cancel is 1 and closing is -1.
        if (chosen != 0 || !RUNNING.compareAndSet(false, true)) {
            return;
        }
        /*
         * Off the EDT: enumerating processes is not instant. Only the dialogs
         * touch the screen.
         */
        Thread worker = new Thread(() -> {
            CompactScan.Result got;
            Map<Long, Set<String>> seen;
            try {
                got = scan.get();
                seen = stored.get();
            } catch (RuntimeException e) {
                // A failed read is reported as an empty scan.
                got = new CompactScan.Result(List.of(), 0, 1, 0);
                seen = Map.of();
            }
            // These are copied into effectively final locals so the EDT lambda can capture them.
            CompactScan.Result result = got;
            Map<Long, Set<String>> storedNow = seen;
            SwingUtilities.invokeLater(() -> {
                try {
                    String use = after(result, storedNow,
                            notes -> Ask.showMessageDialog(parent, text(notes),
                                    "Find your auto-compact window", JOptionPane.PLAIN_MESSAGE),
                            question -> Ask.showOptionDialog(parent,
                                    text(List.of(question)), "Find your auto-compact window",
                                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                                    null, OFFER.toArray(), "Not now") == 0);
                    if (use != null) {
                        fill.accept(use);
                    }
                } finally {
                    // The flag is cleared on the EDT after the dialogs and fill finish, and in a
                    // finally block, so an exception there does not block later scans.
                    RUNNING.set(false);
                }
            });
        }, "compact-scan");
        // As a daemon thread, the worker does not keep the JVM running if the app quits mid-scan.
        worker.setDaemon(true);
        worker.start();
    }

    /** Plain, wrapped text on the dialog's own background. */
    private static JTextArea text(List<String> paragraphs) {
        JTextArea area = new JTextArea(String.join("\n\n", paragraphs));
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setForeground(Ask.theme().text);
        area.setColumns(44);
        // Each paragraph gets two rows, with at least one: EXPLAIN's four paragraphs ask for 8
        // rows.
        area.setRows(Math.max(1, paragraphs.size() * 2));
        area.setSize(area.getPreferredSize());   // a width, so the packed height counts the wrapped lines
        return area;
    }
}
