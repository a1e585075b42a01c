package usagemonitor.desktop.setup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.safety.PathGuard;
import usagemonitor.desktop.statusline.Spool;

/**
 * Puts this app's hook into one account's settings.json as its statusLine, takes it out again, or
 * puts back a backup this app made. Every change is planned first, shown as a diff, and written
 * only if settings.json is still what the plan saw; a backup is written before it.
 *
 * <p>A statusLine that was there before install is kept in the spool's chain.json, so the hook runs
 * it and shows its output; remove puts it back as it was written.
 */
public final class StatusLineSetup {

  /** Largest settings.json that is read. */
  public static final long MAX_BYTES = 1024 * 1024;

  private static final String LINE = "statusLine";
  private static final DateTimeFormatter STAMP =
      DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);

  /** On whose say settings.json is read. */
  public enum Access {
    USER_CONSENTED
  }

  /** Why a plan can't be applied. */
  public enum Problem {
    INVALID_JSON("settings.json is not valid JSON, so it was left as it is.", true),
    TOO_BIG("settings.json is larger than 1 MB, so it was not read.", true),
    OTHER_ACCOUNT(
        "settings.json holds this app's statusLine for another account or data folder, so it was left as it is.",
        true),
    ALREADY("The statusLine is already set up for this account.", false),
    NOT_INSTALLED("settings.json has no statusLine from this app.", false),
    NOT_OURS("The statusLine in settings.json is not this app's, so it was left as it is.", false),
    SAME("settings.json is already the same as that backup.", false);

    public final String message;
    public final boolean warning;

    Problem(String message, boolean warning) {
      this.message = message;
      this.warning = warning;
    }
  }

  /** A change to settings.json, worked out but not written. */
  public static final class Plan {
    /** Null when the change can be applied. */
    public final Problem problem;
    public final String message;
    /** The exact change, "" when there is none. */
    public final String diff;

    /** settings.json as the plan read it (null: there was none), and as it will be. */
    private final String before;
    private final String after;
    /** The chain file's new content, or null to leave it. */
    private final String chain;

    private Plan(Problem problem, String message, String before, String after, String chain) {
      this.problem = problem;
      this.message = message;
      this.before = before;
      this.after = after;
      this.chain = chain;
      diff = problem == null ? TextDiff.unified(before, after, PathGuard.SETTINGS) : "";
    }

    private Plan(Problem problem) {
      this(problem, problem.message, null, null, null);
    }

    public boolean canApply() {
      return problem == null;
    }
  }

  /** settings.json is no longer what the plan read. */
  public static final class ChangedException extends IOException {
    ChangedException() {
      super("settings.json changed while the change was shown");
    }
  }

  private final Path configDir;
  private final String account;
  private final Spool spool;
  private final Env env;

  public StatusLineSetup(Path configDir, String accountId, Spool spool, Env env, Access access) {
    Objects.requireNonNull(access);
    this.configDir = configDir;
    this.account = accountId;
    this.spool = spool;
    this.env = env;
  }

  /** Sets the hook as the statusLine, keeping a statusLine that isn't this app's in chain.json. */
  public Plan planInstall(String hookCommand) throws IOException {
    Path file = settings();
    if (tooBig(file)) return new Plan(Problem.TOO_BIG);
    String before = text(file);
    Map<String, Object> json = parse(before == null ? "{}" : before);
    if (json == null) return new Plan(Problem.INVALID_JSON);
    Object line = json.get(LINE);
    Map<String, Object> wanted = new LinkedHashMap<>();
    wanted.put("type", "command");
    wanted.put("command", hookCommand);
    String chain = null;
    String command = Json.str(line, "command");
    if (HookCommand.isHook(command)) {
      if (!mine(command)) return new Plan(Problem.OTHER_ACCOUNT);
      if (wanted.equals(line)) return new Plan(Problem.ALREADY);
    } else {
      Map<String, Object> kept = new LinkedHashMap<>();
      Member member = member(before);
      if (member != null) {
        kept.put("previous", line);
        kept.put("text", before.substring(member.from, member.to));
      }
      chain = Json.write(kept);
    }
    return new Plan(null, chain != null && json.containsKey(LINE)
        ? "Sets this app's statusLine. The one there now keeps working: the app runs it and shows its output."
        : "Sets this app's statusLine.", before, splice(before, Json.write(wanted)), chain);
  }

  /** Takes the hook out and puts the statusLine from before it back, or none if there was none. */
  public Plan planRemove() throws IOException {
    Path file = settings();
    if (tooBig(file)) return new Plan(Problem.TOO_BIG);
    String before = text(file);
    if (before == null) return new Plan(Problem.NOT_INSTALLED);
    Map<String, Object> json = parse(before);
    if (json == null) return new Plan(Problem.INVALID_JSON);
    String command = Json.str(json.get(LINE), "command");
    if (!HookCommand.isHook(command)) {
      return new Plan(json.containsKey(LINE) ? Problem.NOT_OURS : Problem.NOT_INSTALLED);
    }
    if (!mine(command)) return new Plan(Problem.OTHER_ACCOUNT);
    Map<String, Object> chain = Files.exists(spool.chain())
        ? parse(AtomicFiles.readString(spool.chain())) : Map.of();
    if (chain == null) throw new IOException(Spool.CHAIN + " could not be read");
    String value = null;
    if (chain.containsKey("previous")) {
      String text = Json.str(chain, "text");
      value = text != null && Objects.equals(parseValue(text), chain.get("previous"))
          ? text : Json.write(chain.get("previous"));
    }
    return new Plan(null, value == null ? "Takes this app's statusLine out."
        : "Puts your previous statusLine back.", before, splice(before, value), null);
  }

  /** Puts settings.json back as a backup this app made holds it. */
  public Plan planRestore(Path backup) throws IOException {
    Path from = PathGuard.checkSettingsBackup(configDir, backup);
    Path file = settings();
    if (tooBig(from) || tooBig(file)) return new Plan(Problem.TOO_BIG);
    String after = AtomicFiles.readString(from);
    String before = text(file);
    if (after.equals(before)) return new Plan(Problem.SAME);
    return new Plan(null, "Puts settings.json back as it was in " + from.getFileName() + ".",
        before, after, null);
  }

  /** This app's backups of settings.json, newest first. */
  public List<Path> backups() throws IOException {
    if (!Files.isDirectory(configDir)) return List.of();
    List<Path> out = new ArrayList<>();
    try (Stream<Path> files = Files.list(configDir)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        if (!file.getFileName().toString().startsWith(PathGuard.BACKUP_PREFIX)) continue;
        try {
          out.add(PathGuard.checkSettingsBackup(configDir, file));
        } catch (PathGuard.GuardException notOne) {
          // a name that only starts like a backup, or a link
        }
      }
    }
    out.sort(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed());
    return out;
  }

  /**
   * Writes the plan: the backup first, then chain.json, then settings.json.
   *
   * @return the backup, or null when there was no settings.json before
   * @throws ChangedException when settings.json is no longer what the plan read
   */
  public Path apply(Plan plan, long nowMillis) throws IOException {
    if (!plan.canApply()) throw new IllegalArgumentException(plan.message);
    Path file = settings();
    if (!Objects.equals(text(file), plan.before)) throw new ChangedException();
    Path backup = null;
    if (plan.before != null) {
      String name = PathGuard.BACKUP_PREFIX + STAMP.format(Instant.ofEpochMilli(nowMillis));
      backup = configDir.resolve(name);
      for (int n = 1; Files.exists(backup); n++) backup = configDir.resolve(name + "-" + n);
      AtomicFiles.writeString(PathGuard.checkSettingsBackup(configDir, backup), plan.before);
    }
    if (plan.chain != null) {
      Files.createDirectories(spool.dir());
      AtomicFiles.writeString(spool.chain(), plan.chain);
    }
    AtomicFiles.writeString(file, plan.after);
    return backup;
  }

  private Path settings() {
    return PathGuard.checkSettings(configDir, configDir.resolve(PathGuard.SETTINGS));
  }

  /** Whether the hook command is this account's, into this data folder. */
  private boolean mine(String command) {
    return command.endsWith(HookCommand.tail(env, account, spool.dir().getParent().getParent()));
  }

  private static boolean tooBig(Path file) throws IOException {
    return Files.isRegularFile(file) && Files.size(file) > MAX_BYTES;
  }

  /** The file's text, or null when there is none. */
  private static String text(Path file) throws IOException {
    try {
      return AtomicFiles.readString(file);
    } catch (NoSuchFileException none) {
      return null;
    }
  }

  private static Map<String, Object> parse(String text) {
    try {
      return Json.parseObject(text);
    } catch (JsonException broken) {
      return null;
    }
  }

  private static Object parseValue(String text) {
    try {
      return Json.parse(text);
    } catch (JsonException broken) {
      return null;
    }
  }

  // Splicing: only the statusLine member of the text changes, so the rest keeps its formatting.

  /** Where a top-level member's key starts, and where its value starts and ends. */
  private record Member(int key, int from, int to) {}

  /**
   * The text with the statusLine member's value set to {@code value}, or the member taken out when
   * it is null. A null text is a file that isn't there yet.
   */
  private static String splice(String text, String value) {
    if (text == null) return "{\n  \"" + LINE + "\": " + value + "\n}\n";
    String nl = text.contains("\r\n") ? "\r\n" : "\n";
    Member member = member(text);
    if (member == null && value == null) return text;
    if (member != null && value != null) {
      return text.substring(0, member.from) + value + text.substring(member.to);
    }
    List<Member> all = members(text);
    int open = text.indexOf('{');
    // where the closing brace is
    int close = space(text, all.isEmpty() ? open + 1 : all.get(all.size() - 1).to);
    if (member == null) {
      String entry = "\"" + LINE + "\": " + value;
      if (all.isEmpty()) return text.substring(0, open + 1) + nl + "  " + entry + nl + text.substring(close);
      Member last = all.get(all.size() - 1);
      int lineStart = text.lastIndexOf('\n', last.key) + 1;
      String indent = text.substring(lineStart, last.key);
      String gap = indent.isBlank() ? "," + nl + indent : ", ";
      return text.substring(0, last.to) + gap + entry + text.substring(last.to);
    }
    int at = all.indexOf(member);
    if (all.size() == 1) return text.substring(0, open + 1) + text.substring(close);
    if (at + 1 < all.size()) return text.substring(0, member.key) + text.substring(all.get(at + 1).key);
    return text.substring(0, all.get(at - 1).to) + text.substring(member.to);
  }

  /** The last statusLine member (the one a reader keeps), or null. */
  private static Member member(String text) {
    if (text == null) return null;
    Member found = null;
    for (Member m : members(text)) {
      if (LINE.equals(Json.parse(text.substring(m.key, stringEnd(text, m.key))))) found = m;
    }
    return found;
  }

  /** The members of the top-level object of a text that parsed. */
  private static List<Member> members(String text) {
    List<Member> out = new ArrayList<>();
    int at = space(text, text.indexOf('{') + 1);
    while (text.charAt(at) != '}') {
      if (text.charAt(at) == ',') at = space(text, at + 1);
      int key = at;
      int from = space(text, space(text, stringEnd(text, key)) + 1);
      int to = valueEnd(text, from);
      out.add(new Member(key, from, to));
      at = space(text, to);
    }
    return out;
  }

  private static int space(String text, int at) {
    while (" \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    return at;
  }

  private static int stringEnd(String text, int at) {
    for (at++; text.charAt(at) != '"'; at++) {
      if (text.charAt(at) == '\\') at++;
    }
    return at + 1;
  }

  private static int valueEnd(String text, int at) {
    char c = text.charAt(at);
    if (c == '"') return stringEnd(text, at);
    if (c != '{' && c != '[') {
      while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
      return at;
    }
    int depth = 0;
    do {
      c = text.charAt(at);
      if (c == '"') {
        at = stringEnd(text, at);
        continue;
      }
      if (c == '{' || c == '[') depth++;
      if (c == '}' || c == ']') depth--;
      at++;
    } while (depth > 0);
    return at;
  }
}
