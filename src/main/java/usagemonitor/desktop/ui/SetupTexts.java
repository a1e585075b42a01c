package usagemonitor.desktop.ui;

/**
 * The sentences the statusline setup dialog shows.
 */
final class SetupTexts {

    /** The lead-in shown above the change to settings.json. */
    static final String DIFF_INTRO =
            "This is the exact change to settings.json (\"-\" lines are removed, "
            + "\"+\" lines added). A backup is made first. Nothing is written unless "
            + "you agree.";

    /** Shown when settings.json changed while the change was on screen. */
    static final String CHANGED =
            "settings.json changed while the change was shown, so nothing was written. "
            + "Open the setup again to see the new change.";

    /**
     * Holds only static texts.
     */
    private SetupTexts() {
    }

    /** What the statusLine helper is and what each choice does. */
    static String intro(String account) {
        // The account name is inserted as given, between quotes.
        return "The statusLine helper lets Claude Code hand its own usage numbers "
                + "(the 5-hour and weekly percentages) to this app for the account \""
                + account + "\". It is optional: without it the app shows "
                + "\"no data\" or estimates.\n\n"
                + "Set up adds this app's command to the account's settings.json. "
                + "If you already have a statusline, it keeps working: the app runs "
                + "it and shows its output unchanged.\n"
                + "Remove puts your previous statusLine back exactly.\n"
                + "Restore puts back a backup this app made.\n\n"
                + "To prepare the change, the app reads settings.json. You will see "
                + "the exact change and decide before anything is written.";
    }

    /** What the edit did, with the backup's name if one was made. */
    static String done(String backupName) {
        // A null name means there was no settings.json before the edit, so nothing was backed up.
        return "Done. " + (backupName == null
                ? "There was no settings.json before, so there is no backup."
                : "Backup: " + backupName + " (next to settings.json).")
                + "\nClaude Code uses the new setting for its next statusline update.";
    }

    /** Why the edit did not finish. */
    static String failed(String reason) {
        // A null or blank reason falls back to a general sentence, so the message never ends after
        // the colon.
        return "settings.json was not changed: "
                + (reason == null || reason.isBlank() ? "an error occurred." : reason);
    }
}
