package usagemonitor.core.text;

import usagemonitor.core.ContextFill;

/**
 * The words the "Where its tokens went" page's three top lists show: their headings and the
 * line a row says.
 */
public final class TopUsesWords {

    private TopUsesWords() {
    }

    public static final boolean CLEARED = true;

    public static final String COMMANDS = "TOP COMMANDS";
    public static final String FILES = "TOP FILES";
    public static final String SEARCHES = "TOP SEARCHES";

    /** The size and count line a row shows, singular when it has to. */
    public static String numbers(int n, long tokens) {
        // Only n == 1 is singular, so 0 reads "0 times". For example, (1, tokens) gives "1 time ·
        // about <tokens> tokens".
        return n + (n == 1 ? " time · about " : " times · about ") + ContextFill.tokens(tokens) + " tokens";
    }
}
