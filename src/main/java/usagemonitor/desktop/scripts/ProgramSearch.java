package usagemonitor.desktop.scripts;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The places Windows and cmd look for a program, read from the environment. The lists are
 * copied so the record stays as it was made.
 */
record ProgramSearch(Path app, Path cwd, boolean inCwd, List<Path> windows, String path,
        List<String> endings) {

    ProgramSearch {
        // List.copyOf also refuses null elements.
        windows = List.copyOf(windows);
        endings = List.copyOf(endings);
    }

    /**
     * Read once per class load; null when the process cannot report its own command.
     */
    private static final Path APP = ProcessHandle.current().info().command()
            .map(command -> Path.of(command).getParent()).orElse(null);

    /** The search places as the environment has them now. */
    static ProgramSearch now() {
        List<Path> windows = new ArrayList<>();
        String root = System.getenv("SystemRoot");
        if (root != null) {
            windows.add(Path.of(root, "System32"));
            windows.add(Path.of(root, "System"));
            windows.add(Path.of(root));
        }
        String path = System.getenv("PATH");
        String endings = System.getenv("PATHEXT");
        // Any value of NoDefaultCurrentDirectoryInExePath, even an empty one, turns off the
        // current-folder search.
        return new ProgramSearch(APP, Path.of("").toAbsolutePath(),
                System.getenv("NoDefaultCurrentDirectoryInExePath") == null, windows,
                path == null ? "" : path,
                List.of((endings == null ? ".COM;.EXE;.BAT;.CMD" : endings)
                        .toLowerCase(java.util.Locale.ROOT).split(";")));
    }

    /** The same places with another PATH value. */
    ProgramSearch withPath(String text) {
        return new ProgramSearch(app, cwd, inCwd, windows, text, endings);
    }

    /** Where the program named by spec would be looked for; a batch file is looked for from launchedFrom. */
    Where where(String spec, Path launchedFrom) {
        String plain = plain(spec);
        Path given = Path.of(plain);
        boolean absolute = direct(given);
        String lower = plain.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".cmd") || lower.endsWith(".bat")) {
            // A batch file is tried under the name given and with each PATHEXT ending; given
            // with a path, it is looked for only there.
            List<String> names = new ArrayList<>(List.of(plain));
            // With the default endings, run.cmd is tried as run.cmd, run.cmd.com, run.cmd.exe,
            // run.cmd.bat and run.cmd.cmd.
            endings.forEach(ending -> names.add(plain + ending));
            if (absolute || given.getNameCount() > 1) {
                return new Where(true, List.of(launchedFrom), names);
            }
            // A bare name: the start folder unless that is turned off, then PATH as cmd reads it.
            List<Path> dirs = new ArrayList<>();
            if (inCwd) {
                dirs.add(launchedFrom);
            }
            dirs.addAll(onCmdPath(launchedFrom));
            return new Where(false, dirs, names);
        }
        if (absolute) {
            return new Where(true, List.of(cwd), List.of(plain, plain + ".exe"));
        }
        List<Path> dirs = new ArrayList<>();
        // Order: the app's own folder, the current folder, System32, System, the Windows folder,
        // then PATH.
        if (app != null) {
            dirs.add(app);
        }
        // The current folder is searched unless turned off, or when the name has a folder part.
        if (inCwd || given.getNameCount() > 1) {
            dirs.add(cwd);
        }
        dirs.addAll(windows);
        // A folder that is also on PATH takes PATH's spelling; PATH itself comes last.
        List<Path> pathed = onPath();
        // Path equality decides the match. A folder found on PATH keeps its earlier place here but
        // takes PATH's form, and appears again when PATH is added.
        dirs.replaceAll(dir -> pathed.contains(dir) ? pathed.get(pathed.indexOf(dir)) : dir);
        dirs.addAll(pathed);
        return new Where(false, dirs, List.of(
                given.getFileName().toString().contains(".") ? plain : plain + ".exe"));
    }

    /** True when the spec is not a direct path; a name the file system refuses gives false. */
    static boolean several(String spec) {
        try {
            return !direct(Path.of(plain(spec)));
        } catch (java.nio.file.InvalidPathException handled) {
            return false;
        }
    }

    /** True for a rooted name, a drive form or a UNC path, or one starting with . or .. */
    private static boolean direct(Path given) {
        // A root-only or empty path has no names, so first is empty and only the root test can
        // hold.
        String first = given.getNameCount() == 0 ? "" : given.getName(0).toString();
        return given.getRoot() != null || first.equals(".") || first.equals("..");
    }

    private List<Path> onPath() {
        List<Path> dirs = new ArrayList<>();
        // A trailing semicolon is dropped; any other empty place stands for the current folder.
        String clean = !path.endsWith(";") ? path
                : path.substring(0, path.length() - 1);
        for (String part : clean.split(";", -1)) {
            add(dirs, cwd, part);
        }
        return dirs;
    }

    /** PATH read the way cmd does: quotes ignored, empty parts skipped. */
    private List<Path> onCmdPath(Path base) {
        List<Path> dirs = new ArrayList<>();
        for (String part : path.replace("\"", "").split(";")) {
            if (!part.isEmpty()) {
                add(dirs, base, part);
            }
        }
        return dirs;
    }

    private static void add(List<Path> into, Path base, String text) {
        // A place with a folder name ending in a space is left out.
        for (String name : text.split("[\\\\/]")) {
            if (name.endsWith(" ")) {
                return;
            }
        }
        try {
            into.add(base.resolve(text));
        } catch (java.nio.file.InvalidPathException handled) {
            // A place that cannot parse resolves to nothing, and the scan continues with the place after it.
        }
    }

    /** The folders to look in and the names to try; direct when the name carried its own path. */
    record Where(boolean direct, List<Path> dirs, List<String> names) {
    }

    /** The spec without trailing blanks and without surrounding quotes. */
    static String plain(String spec) {
        String line = spec.stripTrailing();
        // A lone quote is kept as it is; "C:\x y\a.exe" loses its quotes.
        return line.length() <= 1 || !line.startsWith("\"") || !line.endsWith("\"") ? line
                : line.substring(1, line.length() - 1).stripTrailing();
    }
}
