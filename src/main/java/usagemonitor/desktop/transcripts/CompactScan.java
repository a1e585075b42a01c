package usagemonitor.desktop.transcripts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import usagemonitor.core.ContextFill;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.text.ContextLimitWords;

/**
 * Finds the auto-compact window the running Claude Code programs were started with. The launch command line of each
 * Claude Code program running under this user is read once, when asked; only the number from its {@code --settings}
 * (inline JSON or a settings file) is kept, and the rest is dropped at once.
 */
public final class CompactScan {

    private static final String KEY = "autoCompactWindow";

    private CompactScan() {}

    /** A window found on one program's command line. */
    public record Found(long pid, long value) {}

    /**
     * What one scan found.
     *
     * @param read       programs whose command line was read
     * @param unreadable programs whose command line could not be read
     * @param outside    windows found outside 100k-1M, which are not used
     */
    public record Result(List<Found> found, int read, int unreadable, int outside) {
        public Result {
            found = List.copyOf(found);
        }

        /** What to say about the scan besides the offers. */
        public List<String> notes() {
            List<String> notes = new ArrayList<>();
            if (read + unreadable == 0) notes.add(ContextLimitWords.SCAN_NONE_RUNNING);
            else if (found.isEmpty() && outside == 0 && unreadable == 0) notes.add(ContextLimitWords.SCAN_NONE);
            if (unreadable == 1) notes.add(ContextLimitWords.SCAN_ERROR);
            if (unreadable > 1) notes.add(String.format(ContextLimitWords.SCAN_ERRORS, unreadable));
            if (outside > 0) notes.add(ContextLimitWords.SCAN_OUTSIDE);
            return notes;
        }
    }

    /** A window to offer, with the question that offers it. */
    public record Offer(String question, long value) {}

    /**
     * One offer per window found. When the programs disagree, each question names the sessions the statusLine hook
     * saw those programs run, from {@code stored} (process id to session names).
     */
    public static List<Offer> offers(Result result, Map<Long, Set<String>> stored) {
        Map<Long, Set<String>> byValue = new LinkedHashMap<>();
        for (Found f : result.found()) {
            byValue.computeIfAbsent(f.value(), v -> new TreeSet<>()).addAll(stored.getOrDefault(f.pid(), Set.of()));
        }
        List<Offer> offers = new ArrayList<>();
        byValue.forEach((value, sessions) -> offers.add(new Offer(byValue.size() == 1 || sessions.isEmpty()
                ? String.format(ContextLimitWords.SCAN_OFFER, ContextFill.tokens(value))
                : String.format(ContextLimitWords.SCAN_OFFER_FOR, ContextFill.tokens(value), String.join(", ", sessions)),
                value)));
        return offers;
    }

    /** Reads the command lines of the Claude Code programs this user runs now. */
    public static Result scanThisPc() {
        Path home = Path.of(System.getProperty("user.home"));
        Optional<String> me = ProcessHandle.current().info().user();
        List<Found> found = new ArrayList<>();
        int read = 0;
        int unreadable = 0;
        int outside = 0;
        for (ProcessHandle p : ProcessHandle.allProcesses().sorted(Comparator.comparingLong(ProcessHandle::pid)).toList()) {
            ProcessHandle.Info info = p.info();
            if (!isClaudeCode(info.command().orElse(null), home) || !info.user().equals(me)) continue;
            Optional<String[]> args = info.arguments();
            if (args.isEmpty()) {
                unreadable++;
                continue;
            }
            read++;
            Double tokens = tokens(setting(args.get()));
            if (tokens == null) continue;
            if (tokens >= AutoCompactSetting.LEAST && tokens <= AutoCompactSetting.MOST) found.add(new Found(p.pid(), Math.round(tokens)));
            else outside++;
        }
        return new Result(found, read, unreadable, outside);
    }

    /**
     * Whether a program is Claude Code, by its executable: one named {@code claude}, or a version the native installer
     * keeps under the home folder.
     */
    public static boolean isClaudeCode(String exe, Path home) {
        if (exe == null) return false;
        String name = Detail.fileName(exe).toLowerCase(Locale.ROOT);
        if (name.equals("claude") || name.equals("claude.exe")) return true;
        try {
            Path parent = Path.of(exe).toAbsolutePath().normalize().getParent();
            return home != null && parent != null
                    && parent.equals(home.toAbsolutePath().normalize().resolve(Path.of(".local", "share", "claude", "versions")));
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /** The last window a {@code --settings} argument sets, or null. */
    private static Object setting(String[] args) {
        Object value = null;
        for (int i = 0; i < args.length; i++) {
            String given = args[i].startsWith("--settings=") ? args[i].substring("--settings=".length())
                    : args[i].equals("--settings") && i + 1 < args.length ? args[++i] : null;
            Object set = given == null ? null : settings(given).get(KEY);
            if (set != null) value = set;
        }
        return value;
    }

    /** Settings given inline as JSON, or in a file named by its full path; empty when there are none to read. */
    private static Map<String, Object> settings(String given) {
        try {
            if (given.strip().startsWith("{")) return Json.parseObject(given);
            Path file = Path.of(given);
            if (file.isAbsolute() && Files.isRegularFile(file) && Files.size(file) <= AutoCompactSetting.MAX_BYTES) {
                return Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
            }
        } catch (JsonException | IOException | InvalidPathException e) {
            // Not settings this can read.
        }
        return Map.of();
    }

    /**
     * Tokens from a number or a size such as "300k" or "1m", not yet held to the range; a plain 100 to 1000 is read
     * as thousands. Null when it is not a size.
     */
    private static Double tokens(Object value) {
        if (value == null) return null;
        String text = value.toString().strip().toLowerCase(Locale.ROOT);
        double scale = text.endsWith("k") ? 1e3 : text.endsWith("m") ? 1e6 : 1;
        try {
            double n = Double.parseDouble(scale == 1 ? text : text.substring(0, text.length() - 1)) * scale;
            return scale == 1 && n >= 100 && n <= 1_000 ? n * 1_000 : n;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
