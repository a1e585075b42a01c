/*
 * Works out what a script would start: the program, found through the same search used to run it,
 * plus the startup folder and each argument read as a path. It fingerprints reachable regular
 * files with SHA-256 and records the other items as one-letter marks, so a later look can be set
 * against what was kept at approval. look builds a Look of Parts keyed "p" for the program, "a0"
 * for the folder and "a1", "a2"… for arguments. stamp and Look.stored produce the strings kept at
 * approval. need gives a quick verdict, while Look.difference sorts items into changed, missing,
 * differing, unlike and online lists, and Difference.hold picks one reason. Disk carries all
 * file-system access, so a look can run against something other than LOCAL.
 */
package usagemonitor.desktop.scripts;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import usagemonitor.desktop.platform.NetworkDrive;
import usagemonitor.desktop.platform.ReparseTag;

/**
 * Looks at a script's program, folder and arguments so that a change since
 * approval can be noticed.
 *
 * <p>{@link #shown(ScriptBook.Script)} gathers what would run.
 * {@link Look#difference} compares a fresh look with the stamp and part values
 * kept at approval. The file size limit comes from the selected
 * {@link Disk}.</p>
 */
public final class StartCheck {

    /** Largest file whose full contents can be counted on a local look. */
    public static final long MAX_BYTES = 50L * 1024 * 1024;

    /**
     * Splits on runs of slashes and backslashes, so "a//b\\c" gives a, b, c. A leading separator
     * gives an empty first piece, which fileName skips.
     */
    private static final Pattern SEPARATORS = Pattern.compile("[/\\\\]+");
    /**
     * Matches two separators, then '?' or '.', then separators, as in "\\?\" or "//./". fileName
     * strips this prefix before counting components.
     */
    private static final Pattern DEVICE = Pattern.compile("^[/\\\\]{2}[?.][/\\\\]+");
    private static final Pattern WEB =
            Pattern.compile("(?i)^([a-z][a-z0-9+.-]+://|file:).*");

    private StartCheck() {
    }

    /**
     * The items the monitor cannot compare for change, each with a reason, in
     * the order of the look's parts.
     */
    public static List<String> notCompared(Look look) {
        // One message per part from look.notCompared(), in part order, except that parts sharing
        // an online-only folder give a single message.
        List<String> out = new ArrayList<>();
        Set<Path> folders = new HashSet<>();
        for (Part part : look.notCompared()) {
            // A non-null at() means the part lies inside an online-only folder. The folder is
            // reported by its final name, only the first time it is seen.
            if (part.at() != null) {
                if (folders.add(part.at()))
                    out.add(StartWords.notCompared(name(part.at().toString()),
                            "Not compared: online-only folder"));
                continue;
            }
            // NETWORK and any other found kind fall to the default message.
            String reason = switch (part.found()) {
                case ONLINE -> "Not compared: online-only file";
                case LINK -> "Not compared: reached through a link";
                case OTHER -> "Not compared: special file";
                case TOO_BIG -> "Too big to compare (over 50 MB)";
                default -> "Not compared: on the network or the web";
            };
            out.add(StartWords.notCompared(part.name(), reason));
        }
        return out;
    }

    /**
     * The local {@link #shown} view with its notCompared list.
     */
    public static Shown shown(ScriptBook.Script script, Look current) {
        // Program, arguments and folder come from a fresh local look. Only the notCompared list is
        // taken from the given look.
        Shown local = shown(script);
        return new Shown(local.program(), local.arguments(), local.folder(),
                notCompared(current));
    }

    /**
     * What a script being started next requires before it may run.
     *
     * @param stored   the stamp stored with the script, or {@code null}
     * @param parts    the part values stored with the script, or {@code null}
     * @param noAsk    whether an unchanged script needs no answer at all
     * @param current  a look taken now
     */
    public static Need need(String stored, String parts, boolean noAsk, Look current) {
        // The checks run in a fixed order. A missing stamp means never approved. A stamp mismatch
        // wins before part values are read; a legacy 64-hex mark never equals "2:…", so it gives
        // CHANGED. A matching stamp with no stored parts is treated as first approval.
        if (stored == null) return Need.FIRST;
        if (!stored.equals(stamp(current))) return Need.CHANGED;
        if (parts == null) return Need.FIRST;
        // Any unreadable part forces CHANGED even when the stored string matches, since unreadable
        // parts store the same "u" each time.
        if (!parts.equals(current.stored())
                || current.unreadable())
            return Need.CHANGED;
        // Only a fully matching script reaches here; noAsk then decides between NONE and EACH.
        return noAsk ? Need.NONE : Need.EACH;
    }

    /** Changed unless the same command and startup differ only in data. */
    static boolean changed(Look saved, Shown savedView,
                           Look current, Shown currentView) {
        // typed is the digest of the command with the program as typed, so any change to program
        // text, shown arguments or folder counts as changed before contents are looked at.
        if (!saved.typed().equals(current.typed())
                || !savedView.arguments().equals(currentView.arguments())
                || !savedView.folder().equals(currentView.folder()))
            return true;
        Map<String, Part> before = new HashMap<>();
        for (Part part : saved.parts()) before.put(part.key(), part);
        for (Part now : current.parts()) {
            Part old = before.get(now.key());
            // Only parts hashed in both looks are compared. A part that became too big, unreadable
            // or hidden, or that was added or removed, does not make this return true.
            if (old != null
                    && old.found() == Found.HASHED
                    && now.found() == Found.HASHED
                    && (!old.value().equals(now.value())
                    || !old.path().equals(now.path())))
                return true;
        }
        return false;
    }

    /**
     * Returns what would be started for a script.
     *
     * @param script what would be started
     * @return the program, arguments and folder to show
     */
    public static Shown shown(ScriptBook.Script script) {
        Program found = find(script, Disk.LOCAL);
        // Element 0 of the command is the program. The command must hold at least that element, or
        // subList throws.
        List<String> given = script.command()
                .subList(1, script.command().size());
        List<String> words = new ArrayList<>();
        // Empty arguments and arguments containing whitespace are wrapped in double quotes, e.g.
        // my file becomes "my file" and an empty one becomes "".
        for (String word : given)
            words.add(word.isEmpty()
                    || word.chars().anyMatch(Character::isWhitespace)
                    ? "\"" + word + "\"" : word);
        return new Shown(found.named(script),
                words.isEmpty() ? "(none)" : String.join(" ", words),
                folder(script));
    }

    private static String folder(ScriptBook.Script script) {
        // With no folder set, the process's current directory is used, as an absolute path.
        return script.folder() != null ? script.folder()
                : Path.of("").toAbsolutePath().toString();
    }

    /**
     * A SHA-256 mark in the form stored before the stamp also recorded the
     * startup items. {@code null} when the program lies out of reach.
     *
     * @param script what would be started
     * @return a hex digest, or {@code null}
     */
    public static String legacyFingerprint(ScriptBook.Script script) {
        return legacyFingerprint(script, Disk.LOCAL);
    }

    /** @see #legacyFingerprint(ScriptBook.Script) */
    static String legacyFingerprint(ScriptBook.Script script, Disk disk) {
        Program program = find(script, disk);
        // Returns null unless nothing along the program's path is remote, a link or online-only.
        if (program.reach() != Reach.HERE) return null;
        // "none" marks that no program file was found. A null digest, meaning the read failed,
        // becomes "unreadable" below. look rebuilds these same forms for its absent and
        // unavailable sets.
        String file = program.path() == null ? "none" : sha256(program.path(), disk);
        return sha256(core(script, program) + "\0"
                + (file == null ? "unreadable" : file));
    }

    /**
     * The version stamp stored with a script. It identifies only the shape of
     * the command.
     *
     * @param current a look of the script
     * @return {@code 2:} plus a SHA-256 digest
     */
    public static String stamp(Look current) {
        // current.core() is the digest of core() for the program found when the look was taken.
        // The "2:" prefix keeps it apart from the 64-hex legacy form.
        return "2:" + current.core();
    }

    /** Whether a mark stored before startup items were recorded is present. */
    public static boolean legacy(String stored) {
        // Exactly 64 lowercase hex characters with no prefix; uppercase or "2:" forms do not
        // match.
        return stored != null && stored.matches("[0-9a-f]{64}");
    }

    /** Whether this is a SHA-256 form this build understands. */
    public static boolean known(String stored) {
        return stored != null && (legacy(stored)
                || stored.matches("2:[0-9a-f]{64}"));
    }

    /** The program, arguments and folder a stamp is built from. */
    private static String core(ScriptBook.Script script, Program program) {
        StringBuilder out = new StringBuilder();
        // NUL separators and length prefixes keep the encoding unambiguous. The single argument "a
        // b" gives 1\0 3:a b\0, while the arguments "a" and "b" give 2\0 1:a\0 1:b\0.
        out.append(program.named(script)).append('\0')
                .append(script.command().size() - 1).append('\0');
        for (String argument : script.command().subList(1, script.command().size()))
            out.append(argument.length()).append(':').append(argument).append('\0');
        return out.append(folder(script)).toString();
    }

    private static String sha256(String text) {
        try {
            // Hashes the UTF-8 bytes and returns lowercase hex, the form legacy and known test
            // for.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException unreachable) {
            // Every Java platform must provide SHA-256, so this only wraps an exception that
            // should not occur.
            throw new IllegalStateException(unreachable);
        }
    }

    /** How an entry is hidden, judged from its own attributes. */
    static Link byItself(BasicFileAttributes attributes, BooleanSupplier folder) {
        // A symbolic link or an entry that is neither file, folder nor link counts as LINK. The
        // online check is only asked for when neither applies.
        if (attributes.isSymbolicLink() || attributes.isOther()) return Link.LINK;
        return folder.getAsBoolean() ? Link.ONLINE : Link.NONE;
    }

    /**
     * Takes a look at what the script would start and touch now.
     *
     * @param script what would be started
     * @return a snapshot of what was found there
     */
    public static Look look(ScriptBook.Script script) {
        return look(script, Disk.LOCAL);
    }

    public static Look look(ScriptBook.Script script, Disk disk) {
        Program program = find(script, disk);
        // Kept as the look's searched flag. When set, the program part is not marked as lying
        // inside an online-only folder in the loop below.
        boolean several = ProgramSearch.several(script.command().get(0));
        List<Part> parts = new ArrayList<>();
        // A program not reached locally becomes an unopened part at place -1. A local one is
        // hashed with shown false, so it has no size limit and a non-file becomes UNREADABLE. A
        // missing program, with a null path, adds no part.
        if (program.reach() != Reach.HERE)
            parts.add(unopened(-1, program.named(script), program.reach(), program.at()));
        else if (program.path() != null)
            parts.add(file(-1, program.path(), disk, false));
        Path folder = Path.of(folder(script));
        Way folderWay = reach(folder, disk, false);
        // A folder that is hidden or remote, but not merely unresolvable, is recorded as part a0.
        // Relative arguments are then not resolved against it.
        boolean elsewhere = folderWay.reach() != Reach.HERE && folderWay.reach() != Reach.NONE;
        if (elsewhere)
            parts.add(unopened(0, folder.toString(), folderWay.reach(), folderWay.at()));
        // Display names by key, reduced by fileName so that web references and device prefixes
        // show only a final name.
        Map<String, String> names = new HashMap<>();
        names.put("p", fileName(script.command().get(0)));
        names.put("a0", fileName(folder.toString()));
        Set<String> openedInFolder = new HashSet<>();
        Set<String> withoutContent = new HashSet<>();
        Set<String> folders = new HashSet<>();
        List<String> given = script.command().subList(1, script.command().size());
        for (int i = 0; i < given.size(); i++) {
            Part part = argument(i + 1, given.get(i), folder, elsewhere, disk, folders);
            String filter = option(given.get(i));
            names.put("a" + (i + 1), fileName(filter != null ? filter : given.get(i)));
            // Relative arguments, or their option paths, go into inside. Those that resolve
            // strictly below the online-only folder holding the startup folder also go into
            // online.
            if (!absolute(filter != null ? filter : given.get(i))) {
                openedInFolder.add("a" + (i + 1));
                if (within(folder, filter != null ? filter : given.get(i), folderWay.at()))
                    withoutContent.add("a" + (i + 1));
            }
            // The text after '=' is only tried when the whole argument gave no part, e.g.
            // "--config=app.ini" when no file has that whole name.
            if (part == null && filter != null)
                part = argument(i + 1, filter, folder, elsewhere, disk, folders);
            if (part != null) parts.add(part);
        }
        for (Part part : parts) {
            boolean list = part.place() < 0 && several;
            // Parts other than the folder that lie strictly below their own online-only folder
            // join online. Only ONLINE_FOLDER parts carry an at(), so for the rest within returns
            // false.
            if (part.place() != 0 && !list && within(folder, part.path(), part.at()))
                withoutContent.add(part.key());
        }
        // Legacy marks that mean the program was absent ("none") or could not be read. difference
        // uses this set as textOnly.
        Set<String> absent = new HashSet<>(Set.of(
                sha256(core(script, new Program(null, null, Reach.HERE)) + "\0none"),
                sha256(core(script, program) + "\0unreadable")));
        Set<String> unavailable = new HashSet<>();
        List<Path> candidates = new ArrayList<>();
        // Program candidates in directories this lookup would not open are collected. They are
        // treated as unopened when the current program is remote.
        Program choice = findBefore(script, disk, program.reach() == Reach.AWAY, candidates);
        for (Path candidate : candidates) {
            Program shape = new Program(candidate, null, Reach.HERE);
            // Each such candidate's stamp, plus the UNSEEN marker, means an approval that pointed
            // at a program out of reach.
            unavailable.addAll(List.of("2:" + sha256(core(script, shape)), Look.UNSEEN));
            absent.add(sha256(core(script, shape) + "\0unreadable"));
        }
        // When the other lookup picks a different program, its stamp counts as out of reach too.
        // If that program is local, its legacy mark does as well, and an unreadable mark is also
        // treated as absent.
        if (!choice.named(script).equals(program.named(script))) {
            unavailable.add("2:" + sha256(core(script, choice)));
            if (choice.reach() == Reach.HERE) {
                String one = choice.path() == null ? null : sha256(choice.path(), disk);
                String file = choice.path() == null ? "none" : one == null ? "unreadable" : one;
                String mark = sha256(core(script, choice) + "\0" + file);
                unavailable.add(mark);
                if (one == null) absent.add(mark);
            }
        }
        // core names the program as found; typed names it as the raw command text. The sets fill
        // inside, online, folders, textOnly and elsewhere, in that order.
        return new Look(sha256(core(script, program)),
                sha256(core(script, new Program(null, null, Reach.HERE))),
                several, parts, names, openedInFolder, withoutContent, folders,
                absent, unavailable);
    }

    /**
     * True only strictly below the boundary; the boundary itself gives false. Path.startsWith
     * compares whole components, so a folder named CloudX is not inside Cloud.
     */
    private static boolean within(Path folder, String text, Path boundary) {
        if (boundary == null) return false;
        try {
            Path resolved = folder.resolve(text).toAbsolutePath().normalize();
            return resolved.startsWith(boundary) && !resolved.equals(boundary);
        } catch (InvalidPathException notAName) {
            return false;
        }
    }

    /** A filename only, never a location or a complete reference. */
    static String fileName(String text) {
        if (WEB.matcher(text).matches()) {
            // Query and fragment are dropped. Encoded slashes (%2f, %5c) and backslashes become
            // "/" so they split like separators.
            String value = text.replaceFirst("[?#].*", "")
                    .replaceAll("(?i)%(2f|5c)", "/").replace('\\', '/');
            boolean local = value.regionMatches(true, 0, "file:", 0, 5);
            String rest = value.substring(value.indexOf(':') + 1);
            return local ? fileName(rest.startsWith("///") ? rest.substring(2) : rest)
                    : fileName(rest.replaceFirst("^//[^/]*/*", ""));
        }
        String value = text;
        int drop = 0;
        Matcher device = DEVICE.matcher(value);
        if (device.find()) {
            value = value.substring(device.end());
            // drop counts leading components that name a place rather than a file: after a device
            // prefix, three for "UNC\server\share" and one otherwise. A network path skips its
            // server and share.
            drop = value.matches("(?i)UNC[/\\\\].*") ? 3 : 1;
        } else if (NetworkDrive.unc(value)) drop = 2;
        String result = "";
        // Keeps the last non-empty, non-"." component after the dropped ones. drop only counts
        // down on non-empty pieces, because of the short-circuit.
        for (String part : SEPARATORS.split(value))
            if (!part.isEmpty() && drop-- <= 0 && !part.equals("."))
                result = part;
        // Anything up to the last colon is removed, so "C:" gives "" and "C:a.txt" gives "a.txt".
        result = result.substring(result.lastIndexOf(':') + 1);
        return result.equals("..") ? "" : result;
    }

    /** Whether the text is an absolute path. */
    private static boolean absolute(String text) {
        try {
            // Text that cannot form a path counts as not absolute.
            return Path.of(text).isAbsolute();
        } catch (InvalidPathException notAName) {
            return false;
        }
    }

    /** The path part of a {@code --option=path} argument. */
    static String option(String argument) {
        // The argument needs a leading '-' or '/', an '=' after at least two characters, and
        // something after it. "--out=log.txt" gives "log.txt"; "-=x" and "--out=" give null.
        int equals = argument.indexOf('=');
        return (argument.startsWith("-") || argument.startsWith("/"))
                && equals > 1 && equals < argument.length() - 1
                ? argument.substring(equals + 1) : null;
    }

    private static Part argument(int place, String text, Path folder, boolean elsewhere,
                                 Disk disk, Set<String> folders) {
        // Web references are kept whole but not opened. Their display name comes from the look's
        // names map.
        if (WEB.matcher(text).matches())
            return new Part(place, text, text, Found.NETWORK, "");
        if (text.isEmpty()) return null;
        Path path;
        try {
            path = Path.of(text);
        } catch (InvalidPathException notAFile) {
            return null;
        }
        if (NetworkDrive.unc(text))
            return new Part(place, name(text), text, Found.NETWORK, "");
        // Relative paths are not resolved when the startup folder was not opened, so no part is
        // made for them.
        if (!path.isAbsolute()) {
            if (elsewhere) return null;
            path = folder.resolve(path);
        }
        path = path.normalize();
        Way way = reach(path, disk, false);
        return switch (way.reach()) {
            // A local directory adds its key to folders. file() then returns null for it, because
            // only regular files make parts when shown is true.
            case HERE -> {
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    folders.add("a" + place);
                yield file(place, path, disk, true);
            }
            // NONE, an unresolvable path, yields no part, so plain words that are not paths add
            // nothing.
            case NONE -> null;
            default -> unopened(place, path.toString(), way.reach(), way.at());
        };
    }

    private static Part unopened(int place, String text, Reach reach, Path path) {
        // Marks: "l" link, "o" online-only (folder or file), "s" special, "u" denied. Network and
        // remote items store an empty value.
        return switch (reach) {
            case LINK -> new Part(place, name(text), text, Found.LINK, "l");
            case ONLINE -> new Part(place, name(text), text, Found.ONLINE, "o");
            case ONLINE_FOLDER ->
                    new Part(place, name(text), text, Found.ONLINE_FOLDER, "o", path);
            case OTHER -> new Part(place, name(text), text, Found.OTHER, "s");
            case DENIED -> new Part(place, name(text), text, Found.UNREADABLE, "u");
            default -> new Part(place, name(text), text, Found.NETWORK, "");
        };
    }

    private static Part file(int place, Path path, Disk disk, boolean shown) {
        String text = path.toString();
        String name = name(text);
        // For arguments a non-file is skipped. For the program it is recorded as unreadable, so
        // its loss shows up.
        if (!Files.isRegularFile(path))
            return shown ? null
                    : new Part(place, name, text, Found.UNREADABLE, "u");
        try {
            long size = Files.size(path);
            // The size limit applies only to arguments. The value "b<size>.<modified millis>" lets
            // a later look notice a change without reading the file.
            if (shown && size > disk.maxBytes())
                return new Part(place, name, text, Found.TOO_BIG,
                        "b" + size + "." + Files.getLastModifiedTime(path).toMillis());
        } catch (java.io.IOException unreadable) {
            return new Part(place, name, text, Found.UNREADABLE, "u");
        }
        String digest = sha256(path, disk);
        return digest == null ? new Part(place, name, text, Found.UNREADABLE, "u")
                : new Part(place, name, text, Found.HASHED, "f" + digest);
    }

    private static Way reach(Path path, Disk disk, boolean allowLinks) {
        // Remote paths are not walked at all.
        if (disk.remote(path)) return new Way(Reach.AWAY);
        Path absolute;
        try {
            absolute = path.toAbsolutePath();
        } catch (java.io.IOError accessedWeb) {
            return new Way(Reach.NONE);
        }
        // Walks from the root one component at a time, so a link or online-only entry anywhere
        // above the target is caught, not only at its end.
        Path current = absolute.getRoot();
        for (Path part : absolute) {
            current = current.resolve(part);
            try {
                // With Disk.LOCAL a missing entry reports Link.NONE, so HERE only means nothing
                // hid the path, not that it exists. Callers check with Files afterwards.
                switch (disk.link(current)) {
                    case LINK -> {
                        // last records whether the entry that hid the path is the target itself.
                        return new Way(Reach.LINK, null, current.equals(absolute));
                    }
                    case ONLINE -> {
                        return disk.folder(current)
                                ? new Way(Reach.ONLINE_FOLDER, current.normalize(), current.equals(absolute))
                                : new Way(Reach.ONLINE, null, current.equals(absolute));
                    }
                    case OTHER -> {
                        // When allowLinks is true a special entry is walked past, so OTHER is only
                        // returned when it is false.
                        if (!allowLinks) return new Way(Reach.OTHER);
                    }
                    default -> {
                    }
                }
            } catch (AccessDeniedException unreadable) {
                return new Way(Reach.DENIED);
            } catch (java.io.IOException root) {
                // Any other I/O failure leaves the path unresolvable, not denied.
                return new Way(Reach.NONE);
            }
        }
        return new Way(Reach.HERE);
    }

    private static String name(String text) {
        try {
            // A path with no file name, such as a root, is named by its whole text. Text that is
            // not a valid path is cut after its last separator.
            Path name = Path.of(text).getFileName();
            return name != null ? name.toString() : text;
        } catch (InvalidPathException notAFile) {
            int cut = Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\'));
            return text.substring(cut + 1);
        }
    }

    /** The digest for a file, or {@code null} when it cannot be read. */
    static String sha256(Path file, Disk disk) {
        try (InputStream in = disk.open(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            // Reads 64 KiB at a time until read returns no bytes. Any read failure gives null,
            // which callers turn into "unreadable" or UNREADABLE.
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.io.IOException | NoSuchAlgorithmException softFail) {
            return null;
        }
    }

    /** Finds where the program lives through the same search used to run it. */
    static Program find(ScriptBook.Script script, Disk disk) {
        return find(script, disk, disk.search().path());
    }

    static Program find(ScriptBook.Script script, Disk disk, String path) {
        Program missing = new Program(null, null, Reach.HERE);
        String program = script.command().get(0);
        // A network path skips the search entirely and is reported as AWAY.
        if (NetworkDrive.unc(ProgramSearch.plain(program)))
            return new Program(null, null, Reach.AWAY);
        try {
            ProgramSearch.Where where = disk.search().withPath(path)
                    .where(program, Path.of(folder(script)));
            // direct() handles a program given with a location; searched() walks the search
            // directories.
            return where.direct() ? direct(where, disk, missing) : searched(where, disk, missing);
        } catch (InvalidPathException notAFile) {
            return missing;
        }
    }

    private static Program direct(ProgramSearch.Where where, Disk disk, Program missing) {
        // Only the first directory is tried, with each candidate name in turn.
        for (String name : where.names()) {
            Path path = where.dirs().get(0).resolve(name);
            Way way = reach(path, disk, true);
            switch (way.reach()) {
                case AWAY -> {
                    return new Program(null, null, Reach.AWAY);
                }
                // A hidden program is kept as a link path rather than a file path, so it is named
                // but never hashed.
                case LINK, ONLINE, ONLINE_FOLDER, DENIED ->
                        {
                            return new Program(null, path.toAbsolutePath().normalize(),
                                    way.reach(), way.at());
                        }
                case NONE -> {
                    return missing;
                }
                default -> {
                    if (Files.isRegularFile(path))
                        return new Program(path.toAbsolutePath().normalize(), null, Reach.HERE);
                    // An existing entry that is not a regular file, such as a directory, ends the
                    // search as missing. A non-existent name moves on to the next one.
                    if (Files.exists(path, LinkOption.NOFOLLOW_LINKS))
                        return missing;
                }
            }
        }
        return missing;
    }

    private static Program searched(ProgramSearch.Where where, Disk disk, Program missing) {
        for (Path directory : where.dirs()) {
            Way folder = reach(directory, disk, true);
            // A hidden or remote directory stops the whole search, since what it would hold cannot
            // be checked.
            if (hides(folder))
                return new Program(null, null, folder.reach(), folder.at());
            for (String name : where.names()) {
                Path path = directory.resolve(name);
                Way way = reach(path, disk, true);
                // Something above the file hides it; when the file itself is the hidden entry, the
                // started test below decides.
                if (hides(way) && !way.last())
                    return new Program(null, null, way.reach(), way.at());
                // An online-only file, or a link that is not a directory, would be what runs. It
                // is returned as a link and not opened.
                boolean started = way.reach() == Reach.ONLINE
                        || (way.reach() == Reach.LINK
                        && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS));
                if (started)
                    return new Program(null, path.toAbsolutePath().normalize(), way.reach());
                if (way.reach() == Reach.HERE && Files.isRegularFile(path))
                    return new Program(path.toAbsolutePath().normalize(), null, Reach.HERE);
            }
        }
        return missing;
    }

    private static boolean hides(Way way) {
        // DENIED and OTHER are not included, so the search moves past them.
        return switch (way.reach()) {
            case AWAY, LINK, ONLINE, ONLINE_FOLDER -> true;
            default -> false;
        };
    }

    /**
     * Looks in the startup folder first, then, for a bare name, in each search-path entry. Names
     * without a dot also try each PATHEXT extension in lowercase, defaulting to
     * .COM;.EXE;.BAT;.CMD. Candidates in directories it does not open are added to choices.
     */
    private static Program findBefore(ScriptBook.Script script, Disk disk,
                                      boolean networkFolder, List<Path> choices) {
        String program = script.command().get(0);
        Program missing = new Program(null, null, Reach.HERE);
        try {
            if (NetworkDrive.unc(program))
                return new Program(null, null, Reach.AWAY);
            Path given = Path.of(program);
            // A bare name is a single relative component such as "tool". Anything with a separator
            // is resolved against the startup folder only.
            boolean bare = !given.isAbsolute() && given.getNameCount() == 1;
            Path folder = Path.of(folder(script));
            if (!bare) {
                Path path = folder.resolve(given);
                Way way = reach(path, disk, true);
                switch (way.reach()) {
                    case AWAY -> {
                        return new Program(null, null, Reach.AWAY);
                    }
                    case LINK, ONLINE, DENIED ->
                            {
                                return new Program(null, path.toAbsolutePath().normalize(), way.reach());
                            }
                    case ONLINE_FOLDER -> {
                        // An online-only folder above a relative file, or any online-only folder
                        // on an absolute path, ends the lookup. Otherwise control falls out of the
                        // switch to the search below.
                        if (given.isAbsolute() || !way.last())
                            return new Program(null, path.toAbsolutePath().normalize(),
                                    way.reach(), way.at());
                    }
                    case NONE -> {
                        return missing;
                    }
                    default -> {
                    }
                }
                // An absolute program is never searched for; it either is a regular file or is
                // missing.
                if (given.isAbsolute())
                    return Files.isRegularFile(given)
                            ? new Program(given.normalize(), null, Reach.HERE) : missing;
            }
            List<Path> directories = new ArrayList<>();
            directories.add(folder);
            if (bare)
                for (String part : disk.search().path().split(File.pathSeparator))
                    if (!part.isBlank()) directories.add(Path.of(part.strip()));
            List<String> extensions = new ArrayList<>();
            extensions.add("");
            if (!program.contains(".")) {
                String raw = System.getenv().getOrDefault("PATHEXT", ".COM;.EXE;.BAT;.CMD");
                for (String extension : raw.split(";"))
                    extensions.add(extension.toLowerCase(Locale.ROOT));
            }
            boolean hidden = false;
            for (int location = 0; location < directories.size(); location++) {
                // Once any directory after the folder is remote, or all of them are when
                // networkFolder is set, every later one is only listed into choices, never opened.
                hidden = hidden || location > 0 && (networkFolder || disk.remote(directories.get(location)));
                if (hidden) {
                    for (String extension : extensions)
                        choices.add(directories.get(location)
                                .resolve(program + extension).normalize());
                    continue;
                }
                Way way = reach(directories.get(location), disk, true);
                // A hidden search directory after the folder ends the lookup with its reach. A
                // hidden startup folder is skipped instead.
                if (location > 0 && (way.reach() == Reach.LINK
                        || way.reach() == Reach.ONLINE || way.reach() == Reach.ONLINE_FOLDER))
                    return new Program(null, null, way.reach(), way.at());
                if (way.reach() != Reach.HERE) continue;
                for (String extension : extensions) {
                    Path path = directories.get(location).resolve(program + extension);
                    Reach reach = reach(path, disk, true).reach();
                    if (reach == Reach.ONLINE || (reach == Reach.LINK
                            && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)))
                        return new Program(null, path.toAbsolutePath().normalize(), reach);
                    if (reach == Reach.HERE && Files.isRegularFile(path))
                        return new Program(path.toAbsolutePath().normalize(), null, Reach.HERE);
                }
            }
            return missing;
        } catch (InvalidPathException notAFile) {
            return missing;
        }
    }

    /** What a script being started next requires before it may run. */
    public enum Need {
        /** No answer is needed. */
        NONE,
        /** An answer is needed before each start. */
        EACH,
        /** Never approved. */
        FIRST,
        /** Changed since approval. */
        CHANGED
    }

    /** Why a start is held back. */
    public enum Hold {
        /**
         * hold() and rest() choose among these. CHANGED, DIFFERS and MISSING come from the lists;
         * UNLIKE, AGAIN and NOT_APPROVED come from rest.
         */
        CHANGED, MISSING, UNLIKE, AGAIN, DIFFERS, NOT_APPROVED
    }

    /** What to show the user about a script. */
    public record Shown(String program, String arguments, String folder,
                        List<String> notCompared, String line) {
        public Shown {
            // List.copyOf makes the list unmodifiable and throws on a null list or null elements.
            notCompared = List.copyOf(notCompared);
        }

        public Shown(String program, String arguments, String folder,
                     List<String> notCompared) {
            this(program, arguments, folder, notCompared, "");
        }

        public Shown(String program, String arguments, String folder) {
            this(program, arguments, folder, List.of());
        }

        /**
         * line defaults to "", and this returns a copy with the caption set.
         */
        public Shown withLine(String caption) {
            return new Shown(program, arguments, folder, notCompared, caption);
        }
    }

    /**
     * A snapshot of what the script touched, so two looks can be set against
     * each other.
     */
    public record Look(String core, String typed, boolean searched,
                       List<Part> parts, Map<String, String> names, Set<String> inside,
                       Set<String> online, Set<String> folders,
                       Set<String> textOnly, Set<String> elsewhere) {
        /**
         * Added to elsewhere with any candidate, so that a stored legacy mark is treated as
         * pointing at a program out of reach.
         */
        static final String UNSEEN = "unseen";

        public Look {
            parts = List.copyOf(parts);
            names = Map.copyOf(names);
            inside = Set.copyOf(inside);
            online = Set.copyOf(online);
            folders = Set.copyOf(folders);
            textOnly = Set.copyOf(textOnly);
            elsewhere = Set.copyOf(elsewhere);
        }

        boolean same(Look other) {
            // Compares every component except folders, taking this look's folders in their place.
            // Two looks that differ only in that set count as the same.
            return equals(new Look(other.core, other.typed, other.searched,
                    other.parts, other.names, other.inside, other.online,
                    folders, other.textOnly, other.elsewhere));
        }

        /**
         * The part values kept at approval.
         *
         * @return semicolon-separated {@code key=value} entries
         */
        public String stored() {
            StringBuilder out = new StringBuilder();
            // Network parts are left out. e.g. "p=f<hex>;a1=b2048.<millis>;a2=o"; no stored parts
            // give "".
            for (Part part : parts)
                if (part.stored())
                    out.append(out.length() == 0 ? "" : ";")
                            .append(part.key()).append('=').append(part.value());
            return out.toString();
        }

        /** Whether any part could not be read. */
        public boolean unreadable() {
            return parts.stream().anyMatch(part -> part.found() == Found.UNREADABLE);
        }

        /**
         * The parts whose contents could not be compared.
         *
         * @return parts the user must be told about
         */
        public List<Part> notCompared() {
            return parts.stream().filter(Part::notCompared).toList();
        }

        /**
         * Sets this look against what was stored at approval.
         *
         * @param storedCommand the stamp or legacy mark stored at approval
         * @param storedParts   the part values stored at approval, or
         *                      {@code null}
         */
        public Difference difference(String storedCommand, String storedParts) {
            // Keeps only keys this look has names for, so entries for arguments no longer in the
            // command are dropped.
            Map<String, String> stored = compared(storedParts);
            LinkedHashSet<String> changed = new LinkedHashSet<>();
            LinkedHashSet<String> missing = new LinkedHashSet<>();
            LinkedHashSet<String> differs = new LinkedHashSet<>();
            LinkedHashSet<String> unlike = new LinkedHashSet<>();
            LinkedHashSet<String> online = new LinkedHashSet<>();
            boolean mismatch = false;
            boolean checkAgain = false;
            boolean complete = StartCheck.stamp(this).equals(storedCommand);
            // Stored a0 means the startup folder itself was recorded at approval, as a hidden or
            // remote folder.
            boolean vowedArguments = stored.containsKey("a0");
            // watchedData: a relative argument had its contents hashed or sized at approval.
            // comparedHidden: one has them now.
            boolean watchedData = inside.stream()
                    .anyMatch(key -> Part.compared(stored.get(key)));
            boolean comparedHidden = parts.stream()
                    .anyMatch(part -> inside.contains(part.key())
                            && Part.compared(part.value()));
            Part oldProgram = null;
            String oldProgramKind = null;
            for (Part current : parts) {
                // Removing each key leaves behind only items stored at approval that have no part
                // now.
                String old = stored.remove(current.key());
                if (current.place() < 0) {
                    oldProgram = current;
                    oldProgramKind = old;
                }
                // Web and network parts carry the full reference as their name, so the shorter
                // display name is used.
                String shown = current.found() == Found.NETWORK
                        ? names.get(current.key()) : current.name();
                if (current.found() == Found.UNREADABLE) {
                    missing.add(shown);
                    continue;
                }
                // With a stamp mismatch only unreadable items are gathered here; the program is
                // judged after the loop.
                if (!complete) continue;
                if (current.hidden()) {
                    // A hidden item whose mark changed needs a new answer. It counts as a mismatch
                    // when hashed contents were lost: for the folder, any relative argument's;
                    // otherwise the item's own.
                    if (storedParts != null && !current.value().equals(old)) {
                        checkAgain = true;
                        boolean damages = current.place() == 0
                                ? watchedData : Part.compared(old);
                        mismatch |= damages;
                        if (this.online.contains(current.key())) online.add(shown);
                        else if (damages) unlike.add(shown);
                    }
                    continue;
                }
                // The item was unopened or unreadable at approval, or is new and relative while
                // the folder was recorded. It is reported as unlike, or needs a new answer if it
                // is a network item.
                if (Part.unopened(old) || "u".equals(old)
                        || (old == null && current.stored()
                        && vowedArguments && inside.contains(current.key()))) {
                    if (current.stored()) unlike.add(shown);
                    else checkAgain = true;
                    continue;
                }
                // Both times too big: only size and modification time can be compared.
                if (current.found() == Found.TOO_BIG
                        && old != null && old.startsWith("b")) {
                    if (!current.value().equals(old)) differs.add(shown);
                    continue;
                }
                if (storedParts != null && differs(current, old))
                    changed.add(shown);
            }
            if (complete) {
                boolean oldProgramVerifiable = parts.stream()
                        .anyMatch(part -> part.place() == 0
                                && part.found() != Found.UNREADABLE);
                List<String> omitted = stored.keySet().stream()
                        .sorted(Comparator.comparing(key -> key.equals("p")
                                ? 0 : Integer.parseInt(key.substring(1)))).toList();
                for (String key : omitted) {
                    boolean argument = key.equals("a0");
                    // Leftover items inside an online-only folder, folders without hashed
                    // contents, and the folder or relative items while a readable folder part
                    // exists all ask for a new answer or report unlike. Anything else is missing.
                    if (this.online.contains(key)) {
                        online.add(names.get(key));
                        mismatch |= Part.compared(stored.get(key));
                        checkAgain = true;
                    } else if (folders.contains(key) && !Part.compared(stored.get(key))) {
                        mismatch |= "o".equals(stored.get(key));
                        checkAgain = true;
                    } else if (argument
                            || (oldProgramVerifiable && inside.contains(key))) {
                        if (argument ? comparedHidden
                                : Part.compared(stored.get(key))) unlike.add(names.get(key));
                        else checkAgain = true;
                    } else missing.add(names.get(key));
                }
                // With a matching stamp, known means some content changed.
                return new Difference(!changed.isEmpty(), new ArrayList<>(changed),
                        new ArrayList<>(missing), new ArrayList<>(differs),
                        new ArrayList<>(unlike), new ArrayList<>(online),
                        rest(mismatch, checkAgain));
            }
            // The stored stamp belonged to a program that was out of reach at approval.
            boolean storedOpenedAway = elsewhere.contains(storedCommand)
                    || (legacy(storedCommand) && elsewhere.contains(UNSEEN));
            if (storedOpenedAway) {
                String current = oldProgram != null
                        ? oldProgram.name() : names.get("p");
                if ((legacy(storedCommand) || storedParts != null)
                        && !missing.contains(current)) {
                    // For a legacy mark, a mismatch unless the mark meant absent or unreadable;
                    // otherwise, a mismatch if hashed contents were stored, or if the program is
                    // hashed now.
                    mismatch = (legacy(storedCommand)
                            ? !textOnly.contains(storedCommand)
                            : Part.compared(oldProgram != null
                            ? oldProgramKind : stored.get("p")))
                            || oldProgram != null
                            && Part.compared(oldProgram.value());
                    checkAgain = true;
                    if (this.online.contains("p")) online.add(current);
                    else if (mismatch) unlike.add(current);
                }
            } else if (legacy(storedCommand)) {
                // A legacy mark is only a plain change when the program can be hashed now.
                complete = oldProgram != null && oldProgram.found() == Found.HASHED;
                if (oldProgram == null) missing.add(names.get("p"));
                else if (oldProgram.hidden()) {
                    mismatch = !textOnly.contains(storedCommand);
                    checkAgain = true;
                    if (this.online.contains("p")) online.add(oldProgram.name());
                    else if (mismatch) unlike.add(oldProgram.name());
                }
            } else if (oldProgram == null) {
                // No program part now: a plain change only if parts were stored without one. A
                // stored "p" shows as missing.
                complete = storedParts != null && !stored.containsKey("p");
                if (stored.containsKey("p")) missing.add(names.get("p"));
            } else if (oldProgram.hidden()) {
                // A hidden program whose mark matches, or that had no stored mark, still counts as
                // a plain change.
                boolean textual = storedParts != null && (oldProgramKind == null
                        || oldProgram.value().equals(oldProgramKind));
                complete = textual;
                if (storedParts != null && !textual) {
                    mismatch = Part.compared(oldProgramKind);
                    checkAgain = true;
                    if (this.online.contains("p")) online.add(oldProgram.name());
                    else if (mismatch) unlike.add(oldProgram.name());
                }
            } else if (oldProgram.found() != Found.UNREADABLE
                    && Part.unopened(oldProgramKind)) {
                if (oldProgram.stored()) unlike.add(oldProgram.name());
                else checkAgain = true;
            } else {
                // Otherwise a plain change when parts were stored, or when the program was not
                // searched and the stored stamp is not the as-typed form.
                complete = storedParts != null || !searched
                        && !("2:" + typed).equals(storedCommand);
            }
            // Here the first field carries complete, so hold() reports CHANGED for a stamp
            // mismatch that needs no further sorting.
            return new Difference(complete, List.of(), new ArrayList<>(missing),
                    List.of(), new ArrayList<>(unlike), new ArrayList<>(online),
                    rest(mismatch, checkAgain));
        }

        private static Hold rest(boolean mismatch, boolean checkAgain) {
            // Mismatch outranks a plain request to ask again.
            return mismatch ? Hold.UNLIKE : checkAgain ? Hold.AGAIN : Hold.NOT_APPROVED;
        }

        private static boolean differs(Part part, String old) {
            // A network item has no stored value, so any stored entry for it counts as a
            // difference. For the rest a missing old value also differs.
            if (!part.stored()) return old != null;
            return !part.value().equals(old);
        }

        private Map<String, String> compared(String text) {
            Map<String, String> out = new HashMap<>();
            for (String entry : text == null ? new String[0] : text.split(";")) {
                int split = entry.indexOf('=');
                // Entries with no '=', an empty key, or an unknown key are skipped. The value is
                // everything after the first '='.
                if (split > 0 && names.containsKey(entry.substring(0, split)))
                    out.put(entry.substring(0, split), entry.substring(split + 1));
            }
            return out;
        }
    }

    /**
     * @param known    whether the command itself changed
     * @param changed  item names whose contents changed
     * @param missing  item names that cannot be read now
     * @param differs  too-big item names whose size or modification time changed
     * @param unlike   item names that no longer match
     * @param online   online-only item names
     * @param rest     the hold when no earlier reason applies
     */
    public record Difference(boolean known, List<String> changed,
                             List<String> missing, List<String> differs,
                             List<String> unlike, List<String> online,
                             Hold rest) {
        public Difference {
            changed = List.copyOf(changed);
            missing = List.copyOf(missing);
            differs = List.copyOf(differs);
            unlike = List.copyOf(unlike);
            online = List.copyOf(online);
            // Any unlike item forces UNLIKE, whatever rest was passed.
            rest = unlike.isEmpty() ? rest : Hold.UNLIKE;
        }

        public Difference(boolean known, List<String> changed,
                          List<String> missing, List<String> differs,
                          List<String> unlike, List<String> online) {
            // Online-only items alone raise the hold to UNLIKE.
            this(known, changed, missing, differs, unlike, online, online.isEmpty()
                    ? Hold.NOT_APPROVED : Hold.UNLIKE);
        }

        public Difference(boolean known, List<String> changed,
                          List<String> missing, List<String> differs,
                          List<String> unlike) {
            this(known, changed, missing, differs, unlike, List.of());
        }

        public Difference(boolean known, List<String> changed,
                          List<String> missing) {
            this(known, changed, missing, List.of(), List.of());
        }

        /** The reason a start is held back, most serious first. */
        public Hold hold() {
            // Checked in this order, so a changed command hides too-big, missing and all other
            // reasons.
            if (known) return Hold.CHANGED;
            if (!differs.isEmpty()) return Hold.DIFFERS;
            return !missing.isEmpty() ? Hold.MISSING : rest;
        }
    }

    /** Where a script's program was found. */
    record Program(Path path, Path link, Reach reach, Path at) {
        Program(Path path, Path link, Reach reach) {
            this(path, link, reach, null);
        }

        String named(ScriptBook.Script script) {
            // Uses the file path, else the link path, else the command text as typed.
            return path != null ? path.toString()
                    : link != null ? link.toString() : script.command().get(0);
        }
    }

    enum Reach {
        HERE, AWAY, LINK, ONLINE, ONLINE_FOLDER, OTHER, DENIED, NONE
    }

    /**
     * at is the online-only folder for ONLINE_FOLDER. last is true when the hiding entry is the
     * target itself.
     */
    private record Way(Reach reach, Path at, boolean last) {
        Way(Reach reach) {
            this(reach, null, false);
        }
    }

    /**
     * What Disk.link reports for a single entry, without looking at what lies above it.
     */
    public enum Link {
        NONE, LINK, ONLINE, OTHER
    }

    /** How a look inspects local files. */
    public interface Disk {
        Disk LOCAL = new Disk() {
            @Override
            public boolean remote(Path path) {
                return NetworkDrive.remote(path);
            }

            @Override
            public Link link(Path path) throws java.io.IOException {
                // Reparse kinds known to the platform decide first. Plain attributes, read without
                // following links, cover the rest.
                ReparseTag.Kind known = ReparseTag.kind(path);
                if (known == ReparseTag.Kind.LINK) return Link.LINK;
                if (known == ReparseTag.Kind.ONLINE) return Link.ONLINE;
                if (known == ReparseTag.Kind.SPECIAL) return Link.OTHER;
                BasicFileAttributes attributes;
                try {
                    attributes = Files.readAttributes(path, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                } catch (NoSuchFileException missing) {
                    return Link.NONE;
                }
                // The online check is only made when no reparse kind was found.
                return byItself(attributes, () -> known == null && ReparseTag.online(path));
            }

            @Override
            public InputStream open(Path path) throws java.io.IOException {
                return Files.newInputStream(path);
            }

            @Override
            public long maxBytes() {
                return MAX_BYTES;
            }
        };

        boolean remote(Path path);

        Link link(Path path) throws java.io.IOException;

        default boolean folder(Path path) {
            return ReparseTag.folder(path);
        }

        InputStream open(Path path) throws java.io.IOException;

        long maxBytes();

        default ProgramSearch search() {
            return ProgramSearch.now();
        }
    }

    public enum Found {
        /** Content was fingerprinted. */
        HASHED,
        /** A regular file too large to fingerprint. */
        TOO_BIG,
        /** An item that could not be read. */
        UNREADABLE,
        /** On the network or the web, so it is not fingerprinted. */
        NETWORK,
        /** A link or another reparse point; its contents were not opened. */
        LINK,
        /** Online-only; not opened. */
        ONLINE,
        /** Inside an online-only folder; not opened. */
        ONLINE_FOLDER,
        /** A special file, opened no further. */
        OTHER
    }

    /**
     * One thing a script touches.
     *
     * @param place {@code -1} for the program, {@code 0} for its startup
     *              folder, {@code 1, 2, ...} for its arguments
     * @param name  the final component, for naming the item
     * @param path  the location as found
     * @param found what was found there
     * @param value {@code f} plus a hash, {@code b} plus size and
     *              modification time, or a one-letter mark for an item not
     *              opened
     * @param at    the online-only folder holding it, or {@code null}
     */
    public record Part(int place, String name, String path, Found found,
                       String value, Path at) {
        public Part(int place, String name, String path, Found found,
                    String value) {
            this(place, name, path, found, value, null);
        }

        /** Too big, on the network, or hidden, and so not fingerprinted. */
        public boolean notCompared() {
            // These parts are listed for the user, since a later look cannot show their contents
            // changed.
            return found == Found.TOO_BIG || found == Found.NETWORK || hidden();
        }

        boolean stored() {
            // Only network items are left out of the stored string and the stamp checks.
            return found != Found.NETWORK;
        }

        boolean hidden() {
            return found == Found.LINK || found == Found.ONLINE
                    || found == Found.ONLINE_FOLDER || found == Found.OTHER;
        }

        static boolean unopened(String value) {
            // One-letter marks for items found but not opened. The "u" for unreadable is tested
            // separately.
            return "l".equals(value) || "o".equals(value)
                    || "s".equals(value);
        }

        static boolean compared(String value) {
            // "f" is a hash and "b" is size and time, the only values that say something about
            // contents.
            return value != null && (value.startsWith("f") || value.startsWith("b"));
        }

        String key() {
            // The folder at place 0 gets "a0", so argument keys start at "a1".
            return place < 0 ? "p" : "a" + place;
        }
    }
}
