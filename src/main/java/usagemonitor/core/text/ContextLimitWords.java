package usagemonitor.core.text;

/**
 * The words for the optional override of the context meter's window size, and for what the meter is
 * using.
 */
public final class ContextLimitWords {

    public static final boolean CLEARED = false;

    public static final String FIELD = "Your auto-compact window (optional)";

    /**
     * HELP and NOT_A_SIZE give the same three examples, so change them together.
     */
    public static final String HELP =
            "Type it as 300k, 1M or 300000. Used only where no Claude Code settings file sets one.";

    public static final String NOT_A_SIZE = "Not a size. Try 300k, 1M or 300000.";

    public static final String USES = "The context meter uses:";
    /**
     * These two lines follow USES as the choices the meter can use.
     */
    public static final String MEASURED = "Where it last compacted (exact)";
    public static final String SETTING = "Your auto-compact setting";

    public static final boolean SCAN_CLEARED = true;

    public static final String SCAN_BUTTON = "Find it for me...";

    public static final String SCAN_TITLE = "Find your auto-compact window";

    /**
     * The scan reads once and only when asked, so this says "right now, once".
     */
    public static final String SCAN_READS =
            "Stintmon reads the launch command line of Claude Code programs running under your"
            + " Windows account, right now, once.";

    /**
     * This is what the user agrees to before a scan. It has to stay true to what the scan keeps
     * and discards.
     */
    public static final String SCAN_KEEPS =
            "Command lines can include prompts or keys. Stintmon keeps only the auto-compact number"
            + " and discards the rest at once, without saving, showing or sending it.";

    public static final String SCAN_STAYS = "Nothing leaves this PC.";

    public static final String SCAN_TYPE = "You can type the number in yourself instead.";

    public static final String SCAN_ONCE = "Scan once";

    public static final String SCAN_CANCEL = "Cancel";

    /** Nothing was running to read: a different fact from one that was running and set nothing. */
    public static final String SCAN_NONE_RUNNING = "No Claude Code program is running right now.";

    public static final String SCAN_NONE = "No running Claude Code program sets an auto-compact window.";

    /** One program's command line could not be read. */
    public static final String SCAN_ERROR = "Couldn't read one program.";

    /**
     * The plural form takes a %d count. SCAN_ERROR covers a single program.
     */
    public static final String SCAN_ERRORS = "Couldn't read %d programs.";

    /** A found value outside the accepted range is not used. */
    public static final String SCAN_OUTSIDE =
            "Found an auto-compact value outside 100k-1M, so it wasn't used. You can type a number instead.";

    /** {@code %s} is the window size found. */
    public static final String SCAN_OFFER = "Use %s as your auto-compact window?";

    /** The window size found, then what it is for. */
    public static final String SCAN_OFFER_FOR = "Use %s as your auto-compact window for %s?";

    public static final String SCAN_USE = "Use it";

    public static final String SCAN_NOT_NOW = "Not now";

    private ContextLimitWords() {}
}
