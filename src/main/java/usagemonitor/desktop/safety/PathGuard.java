package usagemonitor.desktop.safety;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import usagemonitor.core.OtherUsage;

/**
 * Checks every path before it is read.
 *
 * <p>A path is rejected instead of repaired: a wrong path from a bad setting or a hand-edited
 * list cannot make the monitor read a file it should not read.
 */
public final class PathGuard {

    /** The folder in the config folder that holds the transcripts. */
    public static final String PROJECTS = "projects";

    /** The settings file inside the chosen config folder, and nothing else. */
    public static final String SETTINGS = "settings.json";

    /** The start of every settings backup this app writes. */
    public static final String BACKUP_PREFIX = SETTINGS + ".stintmon-backup-";

    /** A backup is named by moment - same second is told apart by a dash and a count. */
    private static final java.util.regex.Pattern BACKUP_NAME = java.util.regex.Pattern.compile(
            java.util.regex.Pattern.quote(BACKUP_PREFIX) + "[0-9]{8}-[0-9]{6}-[0-9]{3}(-[0-9]{1,3})?");

    /**
     * A txt list of names is tiny; anything bigger is opened by mistake and must not be read
     * whole just to find out.
     */
    public static final long MAX_LIST_BYTES = 64 * 1024;

    private PathGuard() {
    }

    /**
     * Accepts a .jsonl transcript that is really inside the config folder, under its
     * projects folder, and with no hidden or empty part below it.
     *
     * @param configDir the chosen config folder
     * @param transcript the file scanning wants to open
     * @return the checked real path, to open and nothing else
     * @throws GuardException if the path is not one of our transcripts
     */
    public static Path checkTranscript(Path configDir, Path transcript) {
        // Both sides are real paths, so a link under projects that leads elsewhere is judged by
        // where it leads, and a missing path fails here.
        Path root = real(configDir);
        Path file = real(transcript);

        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new GuardException("not a regular file");
        }
        // Path.startsWith compares whole names, so a sibling folder whose name merely begins with
        // the config folder's name counts as outside.
        if (!file.startsWith(root)) {
            throw new GuardException("outside the config folder");
        }

        Path below = root.relativize(file);
        // At least projects and a file name are needed: projects/a/b.jsonl gives three names,
        // while a file directly in the config folder gives one.
        if (below.getNameCount() < 2
                || !below.getName(0).toString().equals(PROJECTS)) {
            throw new GuardException("not under " + PROJECTS + "/");
        }
        for (Path part : below) {
            String name = part.toString();
            if (name.startsWith(".") || name.isEmpty()) {
                throw new GuardException("hidden path component");
            }
        }
        // The ending is case sensitive here, unlike the txt and json checks below.
        if (!below.getFileName().toString().endsWith(".jsonl")) {
            throw new GuardException("not a .jsonl transcript");
        }
        return file;
    }

    /**
     * The projects folder of a config folder, checked that it is really there and inside it.
     *
     * @throws GuardException if it is missing or not a plain folder in the config folder
     */
    public static Path checkProjectsDir(Path configDir) {
        Path root = real(configDir);
        Path projects = real(configDir.resolve(PROJECTS));
        // A projects entry that is a link resolves to somewhere other than root/projects, even
        // when its target is inside the config folder, and is refused.
        if (!projects.equals(root.resolve(PROJECTS)) || !Files.isDirectory(projects)) {
            throw new GuardException("projects folder is not a plain folder in the config folder");
        }
        return projects;
    }

    /**
     * Accepts a file or folder under the app data folder, never the folder itself. The nearest
     * existing part of the target is resolved to its real path, so a link inside the folder
     * that leads outside is caught even for a target that does not exist yet.
     *
     * @throws GuardException if the target reaches outside the app data folder
     */
    public static Path checkAppData(Path appData, Path target) {
        Path root = appData.toAbsolutePath().normalize();
        Path asked = target.toAbsolutePath().normalize();
        // Both sides are normalized first, so data/../x is judged as x. The folder itself is
        // refused; only what lies below it is accepted.
        if (!asked.startsWith(root) || asked.equals(root)) {
            throw new GuardException("outside the app data folder");
        }

        Path existing = asked;
        // Walks up to the nearest part that exists. If nothing inside the folder exists yet, the
        // walk ends above the root and the link check below is skipped.
        while (existing.startsWith(root) && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing.startsWith(root)) {
            Path realRoot = Files.exists(root) ? real(root) : root;
            Path realExisting = realOrGone(existing);
            if (realExisting != null && !realExisting.startsWith(realRoot)) {
                throw new GuardException("app data path links outside");
            }
        }
        return asked;
    }

    /** How often the real form of a path that still exists is asked for again. */
    static final int GONE_TRIES = 10;

    /**
     * The real form of a path, or null once it is reported missing and really is gone. A path
     * that still exists without following links is asked again a few times; any other failure
     * fails the check.
     */
    static Path realOrGone(Path path) {
        // A link whose target is missing keeps failing here while the link itself exists, so after
        // GONE_TRIES rounds it is refused rather than let through. Only a path that is truly
        // absent gives null.
        int tries = 0;
        while (tries < GONE_TRIES) {
            try {
                return path.toRealPath();
            } catch (java.nio.file.NoSuchFileException gone) {
                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    return null;
                }
                tries++;
            } catch (IOException other) {
                throw new GuardException("path does not exist");
            }
        }
        throw new GuardException("path does not exist");
    }

    /**
     * Accepts exactly the settings.json inside the chosen config folder, and nothing else,
     * and never a settings.json that is itself a link.
     *
     * @throws GuardException if the path is not the config folder's settings.json
     */
    public static Path checkSettings(Path configDir, Path file) {
        Path expected = configDir.toAbsolutePath().normalize().resolve(SETTINGS);
        Path provided = file.toAbsolutePath().normalize();
        if (!expected.equals(provided)) {
            throw new GuardException("only " + SETTINGS + " in the config folder is allowed");
        }
        // isSymbolicLink is false for a missing file, so a settings.json that does not exist yet
        // passes. Only the last name is tested for a link; the folders above it are not resolved.
        if (Files.isSymbolicLink(provided)) {
            throw new GuardException(SETTINGS + " is a link");
        }
        return provided;
    }

    /**
     * Accepts a file that carries the backup name, directly in the config folder, and never
     * one that is a link.
     */
    public static Path checkSettingsBackup(Path configDir, Path file) {
        Path dir = configDir.toAbsolutePath().normalize();
        Path provided = file.toAbsolutePath().normalize();
        // The parent must equal the config folder exactly, so a backup in a subfolder is refused.
        // The name must match whole: the prefix, eight, six and three digits, and an optional dash
        // with up to three more.
        if (!dir.equals(provided.getParent())
                || !BACKUP_NAME.matcher(provided.getFileName().toString()).matches()) {
            throw new GuardException("not a settings backup in the config folder");
        }
        if (Files.isSymbolicLink(provided)) {
            throw new GuardException("backup is a link");
        }
        return provided;
    }

    /**
     * Accepts a small plain txt file to read.
     *
     * @throws GuardException if it is not a small plain txt file
     */
    public static Path checkUserList(Path file) {
        Path provided = file.toAbsolutePath().normalize();
        // Tested on the given path before real() follows it, since the resolved path can no longer
        // show a link.
        if (Files.isSymbolicLink(provided)) {
            throw new GuardException("the list is a link");
        }
        Path real = real(provided);
        if (!Files.isRegularFile(real, LinkOption.NOFOLLOW_LINKS)) {
            throw new GuardException("not a regular file");
        }
        // Every folder of the resolved path counts, not only the file name, so a list anywhere
        // under a dot folder is refused.
        for (Path part : real) {
            if (part.toString().startsWith(".")) {
                throw new GuardException("hidden path component");
            }
        }
        if (!real.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".txt")) {
            throw new GuardException("not a .txt file");
        }
        try {
            // The size is read before any content, so an oversized file is never opened.
            if (Files.size(real) > MAX_LIST_BYTES) {
                throw new GuardException("larger than 64 KB");
            }
        } catch (IOException e) {
            throw new GuardException("size unknown");
        }
        return real;
    }

    /**
     * Accepts a small plain .json file with "usage" in its name, to read the usage from.
     *
     * @throws GuardException if it is not a small plain json file
     */
    public static Path checkUsageFile(Path file) {
        Path provided = file.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(provided)) {
            throw new GuardException("the file is a link");
        }
        Path real = real(provided);
        if (!Files.isRegularFile(real, LinkOption.NOFOLLOW_LINKS)) {
            throw new GuardException("not a regular file");
        }
        for (Path part : real) {
            if (part.toString().startsWith(".")) {
                throw new GuardException("hidden path component");
            }
        }
        String name = real.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        if (!name.endsWith(".json")) {
            throw new GuardException("not a .json file");
        }
        // Any json could be picked by mistake; the name has to say what the file holds.
        if (!name.contains("usage")) {
            throw new GuardException("its name must have \"usage\" in it");
        }
        try {
            if (Files.size(real) > OtherUsage.MAX_FILE_BYTES) {
                throw new GuardException("larger than 16 KB");
            }
        } catch (IOException e) {
            throw new GuardException("size unknown");
        }
        return real;
    }

    /**
     * Accepts a plain .csv export destination - nothing else.
     *
     * @throws GuardException if it is not a plain .csv file name
     */
    public static Path checkExport(Path file) {
        return checkExport(file, ".csv");
    }

    /** Accepts a plain export destination of the named kind (.csv or .md) - nothing else. */
    public static Path checkExport(Path file, String kind) {
        if (!".csv".equals(kind) && !".md".equals(kind)) {
            throw new GuardException("not an export type");
        }
        Path provided = file.toAbsolutePath().normalize();
        if (provided.getFileName() == null || provided.getParent() == null) {
            throw new GuardException("not a file name");
        }
        String name = provided.getFileName().toString();
        if (!name.toLowerCase(java.util.Locale.ROOT).endsWith(kind) || name.startsWith(".")) {
            throw new GuardException("not a " + kind + " file");
        }
        if (Files.isSymbolicLink(provided)) {
            throw new GuardException("the file is a link");
        }
        // An export may not exist yet; one that does must be a regular file.
        if (Files.exists(provided, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(provided, LinkOption.NOFOLLOW_LINKS)) {
            throw new GuardException("not a regular file");
        }
        // The folder may be a link, so it is resolved - but a hidden component is refused.
        Path folder = real(provided.getParent());
        for (Path part : folder) {
            if (part.toString().startsWith(".")) {
                throw new GuardException("hidden path component");
            }
        }
        // The result names the resolved folder, the one that passed the hidden check.
        return folder.resolve(name);
    }

    private static Path real(Path path) {
        try {
            // Any IO failure, not only a missing path, is reported as a missing path.
            return path.toRealPath();
        } catch (IOException whatever) {
            throw new GuardException("path does not exist");
        }
    }

    /** A path that failed a check - a condition, not a program error. */
    public static final class GuardException extends SecurityException {
        /** @param reason short reason, safe to show */
        public GuardException(String reason) {
            // SecurityException is unchecked, so checks can throw it without every caller
            // declaring it.
            super(reason);
        }
    }
}
