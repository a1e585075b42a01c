package usagemonitor.desktop.scripts;

import java.util.Locale;
import java.util.Map;

/**
 * Turns one Task Scheduler task on or off -- never the task's definition,
 * only its enabled flag.
 *
 * <p>The name is passed through the environment, never spliced into the
 * script; the child's hidden, bounded run is {@link WatchProbe#run}'s. A
 * refusal turns into one plain sentence.
 */
public final class WatchSwitch {

    /** Environment variable carrying the exact name of the task to switch. */
    static final String TASK_ENV = "stintmon".toUpperCase(Locale.ROOT) + "_SWITCH_TASK";

    /** Environment variable carrying the command: "1" enables, anything else disables. */
    static final String ON_ENV = "stintmon".toUpperCase(Locale.ROOT) + "_SWITCH_ON";

    /**
     * One command per run, the exact name bound once. A name matching more
     * than one task is refused rather than guessed.
     */
    static final String SCRIPT = String.join("\n",
            "$ErrorActionPreference = 'Stop'",
            "$n = $env:" + TASK_ENV,
            "if (-not $n) { 'failed'; exit }",
            "try {",
            "  $t = @(Get-ScheduledTask | Where-Object { $_.TaskName -eq $n -or ($_.TaskPath + $_.TaskName) -eq $n })",
            "} catch { 'failed'; exit }",
            "if ($t.Count -eq 0) { 'notfound'; exit }",
            "if ($t.Count -gt 1) { 'many'; exit }",
            "try {",
            "  if ($env:" + ON_ENV + " -eq '1') { $null = $t[0] | Enable-ScheduledTask } else { $null = $t[0] | Disable-ScheduledTask }",
            "  'done'",
            "} catch {",
            "  if ($_.CategoryInfo.Category -eq 'PermissionDenied' -or $_.Exception.HResult -eq -2147024891) { 'refused' } else { 'failed' }",
            "}");

    private WatchSwitch() {}

    /** Pure: the environment variables that carry one command into the script. */
    static Map<String, String> env(String taskName, boolean enable) {
        // Map.of throws on a null name, so set rejects null before calling this.
        return Map.of(TASK_ENV, taskName, ON_ENV, enable ? "1" : "0");
    }

    /**
     * Pure: the keyword the script printed, as an outcome. Anything else --
     * empty output, garbage, a failed run's null -- is {@link Outcome#FAILED},
     * so a broken run can never be mistaken for a success.
     */
    static Outcome read(String line) {
        // Strip removes PowerShell's trailing line break. Extra output lines make the text match
        // nothing, which gives FAILED.
        return switch (line == null ? "" : line.strip()) {
            case "done" -> Outcome.DONE;
            case "notfound" -> Outcome.NOT_FOUND;
            case "many" -> Outcome.MANY;
            case "refused" -> Outcome.REFUSED;
            default -> Outcome.FAILED;
        };
    }

    /**
     * Switch one task, blocking -- call it off the UI thread. Any failure
     * comes back as an {@link Outcome}, never an exception.
     *
     * @param taskName the task's name or full path
     * @param enable   true to enable the task, false to disable it
     * @return an outcome, DONE, FAILED, MANY, NOT_FOUND, or REFUSED
     */
    public static Outcome set(String taskName, boolean enable) {
        // A blank name never starts PowerShell. The script would only print 'failed' for it
        // anyway.
        if (taskName == null || taskName.isBlank()) {
            return Outcome.FAILED;
        }
        // run returns null off Windows, on timeout or on any launch error, and read turns that
        // into FAILED.
        return read(WatchProbe.run(SCRIPT, env(taskName, enable)));
    }

    /** The outcome of one attempted switch. */
    public enum Outcome {
        /** The state was changed. */
        DONE,
        /** Windows has no task with that name. */
        NOT_FOUND,
        /** The name matches more than one task; the switch refuses to guess. */
        MANY,
        /** Windows refused the change. */
        REFUSED,
        /** Anything else went wrong, including no Windows to ask. */
        FAILED,
        /** The task is not on the watch list; nothing was attempted. */
        NOT_LISTED;

        /**
         * A plain sentence saying what happened.
         *
         * @param taskName the task to name in the sentence
         * @param enable   whether the command was to turn it on
         * @return one plain sentence saying what happened
         */
        public String text(String taskName, boolean enable) {
            // The switch covers every constant, so a new Outcome without wording fails to compile.
            return switch (this) {
                case DONE -> "Turned " + (enable ? "on" : "off") + ": " + taskName + ".";
                case NOT_FOUND -> "Windows has no task named " + taskName + ".";
                case MANY -> "More than one task is named " + taskName
                        + ". Write its full path in the list, like \\Folder\\" + taskName + ".";
                case REFUSED -> "Windows said no to changing " + taskName
                        + ". It probably needs an administrator; change it in Task Scheduler instead.";
                case NOT_LISTED -> taskName + " is not in the watched list, so nothing was changed.";
                case FAILED -> taskName + " could not be changed. Nothing else was touched.";
            };
        }
    }
}
