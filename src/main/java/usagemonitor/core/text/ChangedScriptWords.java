package usagemonitor.core.text;

/**
 * Words for a script that changed since its approval, or whose files can't be compared.
 */
public final class ChangedScriptWords {

    public static final boolean CLEARED = true;

    /** The script changed since it was approved. */
    public static final String CHANGED =
            "This script changed. Approve it on the computer first";

    /** The script is not approved yet. */
    public static final String NOT_APPROVED =
            "This script isn't approved on the computer yet";

    /** A file the script uses is missing or not readable. */
    public static final String MISSING =
            "A file this script uses is missing or couldn't be read. Check it on the computer";

    /** A file the script uses differs. */
    public static final String DIFFERS =
            "A file this script uses differs. Check it on the computer";

    /** A file the script uses can't be compared as before. */
    public static final String UNLIKE =
            "A file this script uses can't be compared as before. Check it on the computer";

    /** A general request to check the script. */
    public static final String AGAIN =
            "Check this script on the computer";

    private ChangedScriptWords() {}

    /** The {@code first} text when {@code useFirst} is true, else the {@code second}. */
    public static String text(boolean useFirst, String first, String second) {
        // Neither text is checked, so a null first or second is returned as it is.
        return useFirst ? first : second;
    }
}
