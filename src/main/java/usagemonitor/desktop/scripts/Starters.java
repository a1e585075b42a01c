package usagemonitor.desktop.scripts;

import java.util.List;

/**
 * Ready-made starter scripts that open a provider's coding tool in a terminal window, in a
 * folder the user picks.
 */
public final class Starters {
    private Starters() {
    }

    public static final boolean ON = true;

    public static final String BUTTON = "Add a starter script...";
    public static final String TITLE = "Starter scripts";
    public static final String FOLDER = "Folder:";
    public static final String INTRO = "Ready-made scripts that open a provider's own coding tool. "
            + "You pick the folder; nothing runs until you approve it and turn it on.";
    public static final String OWNERS = "Claude Code, Codex CLI and Gemini CLI belong to their owners. "
            + "Stintmon isn't affiliated with or endorsed by them.";

    public enum Tool {
        CLAUDE_CODE("Claude Code", "claude"),
        CODEX_CLI("Codex CLI", "codex"),
        GEMINI_CLI("Gemini CLI", "gemini");

        public final String label;

        /** The program's name, looked up on the program path. */
        public final String program;

        Tool(String label, String program) {
            this.label = label;
            this.program = program;
        }

        public String title() {
            return "Open " + label + " in a folder";
        }

        public String about() {
            return "Opens " + label + " in a terminal window in the folder you choose. What happens "
                    + "there is up to " + label + ", its own settings, and what you ask it. "
                    + "Stintmon doesn't control it.";
        }
    }

    /**
     * The command line for a tool: the program found on the current program path (or its bare
     * name when not found), opened in a terminal window.
     */
    public static List<String> command(Tool tool) {
        // The lookup uses the program path as it is at the time of the call.
        var probe = ProgramSearch.now();
        String go = find(tool.program, probe.path(), probe.endings());
        // A found path containing ';' is not used; the bare program name goes into the command
        // instead.
        return command(terminal(probe), go != null && go.indexOf(';') < 0 ? go : tool.program);
    }

    /** Windows Terminal when it is found on the program path, else the classic console host. */
    private static Terminal terminal(ProgramSearch probe) {
        String wt = find("wt", probe.path(), List.of(".exe"));
        // Windows Terminal has the same ';' rule, and tabs=true makes command add "-d .".
        if (wt != null && wt.indexOf(';') < 0) return new Terminal(wt, true);
        // Only the first entry of windows() is tried.
        java.nio.file.Path conhost = probe.windows().isEmpty() ? null
                : probe.windows().get(0).resolve("conhost.exe");
        // Falls back to the bare name when conhost.exe isn't found in the Windows folder.
        return new Terminal(conhost != null && exists(conhost) ? conhost.toString() : "conhost.exe", false);
    }

    static List<String> command(Terminal terminal, String program) {
        // "-d ." opens Windows Terminal in the current directory, so the tool starts in the
        // script's working folder. The console host takes the program directly.
        return terminal.tabs()
                ? List.of(terminal.program(), "-d", ".", program)
                : List.of(terminal.program(), program);
    }

    public record Terminal(String program, boolean tabs) {
    }

    /** The first existing absolute file named name plus one of the endings on the given path, or null. */
    static String find(String name, String path, List<String> endings) {
        // Entries are searched in path order, and within each entry the endings in the given
        // order; the first hit wins.
        for (String entry : path.split(";")) {
            String directory = entry.strip();
            // The length check keeps a lone '"' entry from being cut to an invalid range.
            if (directory.length() > 1 && directory.startsWith("\"") && directory.endsWith("\"")) {
                directory = directory.substring(1, directory.length() - 1);
            }
            if (directory.isEmpty()) continue;
            for (String ending : endings) {
                try {
                    java.nio.file.Path candidate =
                            java.nio.file.Path.of(directory, name + ending);
                    // isAbsolute skips relative entries such as ".", so the current directory is
                    // never searched.
                    if (candidate.isAbsolute() && exists(candidate)) return candidate.toString();
                } catch (java.nio.file.InvalidPathException bad) {
                    // An entry that can't form a path is skipped, along with its remaining
                    // endings.
                    break;
                }
            }
        }
        return null;
    }

    private static boolean exists(java.nio.file.Path path) {
        // Links are not followed, so a link counts when the link itself exists; a directory is
        // always rejected.
        return java.nio.file.Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                && !java.nio.file.Files.isDirectory(path);
    }

    /** True only for a simple absolute directory that already exists. */
    public static boolean folderOk(String folder) {
        // A NUL character is rejected before Path.of sees it.
        if (folder == null || folder.isBlank() || folder.indexOf('\0') >= 0) return false;
        try {
            // Leading and trailing spaces are ignored, and the folder must exist at the time of
            // the call.
            java.nio.file.Path path = java.nio.file.Path.of(folder.strip());
            return path.isAbsolute() && java.nio.file.Files.isDirectory(path);
        } catch (java.nio.file.InvalidPathException bad) {
            return false;
        }
    }

    /** Adds the tool as a script that runs the given command in the folder, with the tool's description. */
    public static ScriptBook.Script add(ScriptManager manager, Tool tool, String folder,
                                        List<String> command) throws java.io.IOException {
        if (!folderOk(folder)) {
            throw new IllegalArgumentException("The working folder must be a full path.");
        }
        // The stripped folder is passed, the same value folderOk checked.
        var added = manager.add(tool.label, command, folder.strip());
        return manager.setRun(added.id(), tool.about(), 0, 0);
    }
}
