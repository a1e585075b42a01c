package usagemonitor.desktop.ui;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Opens the Start screen's prompts one wave at a time.
 *
 * <p>Prompts asked for while a wave is open are queued and opened after it, so
 * one prompt never stands on top of another.</p>
 */
final class StartAsks {
    private final BooleanSupplier open;
    private final Consumer<List<Integer>> window;
    /**
     * Drops duplicate asks and keeps the order they first arrived in.
     */
    private final Set<Integer> waiting = new LinkedHashSet<>();
    private boolean asking;

    /**
     * @param open   whether the window still is, consulted before a wave opens so a
     *               user who closed the window is not asked anything more
     * @param window opens the prompts of one wave
     */
    StartAsks(BooleanSupplier open, Consumer<List<Integer>> window) {
        this.open = open;
        this.window = window;
    }

    /**
     * Ask what is not yet on the queue.
     *
     * <p>A wave that arrives while another is open waits its turn. Asking again from
     * inside a prompt joins this queue instead of opening a window of its own.</p>
     */
    void ask(List<Integer> stalest) {
        waiting.addAll(stalest);
        if (asking) {
            return;               // the open prompt asked again; the loop below has it
        }
        // Set before any window opens, so an ask from inside a prompt only joins the queue.
        asking = true;
        try {
            while (!waiting.isEmpty()) {
                if (!open.getAsBoolean()) {
                    // Once the window has closed, the whole queue is dropped.
                    waiting.clear();
                    return;
                }
                // Copied and cleared before the wave opens, because its prompts may add to
                // waiting.
                List<Integer> wave = List.copyOf(waiting);
                waiting.clear();
                window.accept(wave);
            }
        } finally {
            // Reset even when a prompt throws, so later asks open windows again.
            asking = false;
        }
    }
}
