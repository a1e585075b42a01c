package usagemonitor.desktop.transcripts;

import java.util.ArrayDeque;
import java.util.List;

import usagemonitor.core.ContextFill;
import usagemonitor.core.Light;
import usagemonitor.core.TimeAhead;

/**
 * One log file folded together: the newest facts from the lines read so far. Only these fields
 * stand for each file; no log line is kept.
 */
public final class Session {

  /** How long an open assistant turn stays yellow after the session's last activity. */
  public static final long DEFAULT_SETTLE_MS = 20_000;

  /**
   * How long a prompt, a tool result or a tool call stays yellow after the session's last
   * activity.
   */
  public static final long DEFAULT_STALL_MS = 900_000;

  /** How long a tool call has to sit quiet before the session may be waiting for the user. */
  public static final long DEFAULT_WAIT_MS = 60_000;

  private final String id;

  private Entry.Kind lastKind = Entry.Kind.IGNORE;
  private Resume resume;
  private long lastKindTime = -1;
  private String lastErrorCode;
  private long lastWriteMillis = -1;
  private long lastEntryMillis = -1;

  /** The earliest time known for this session: its oldest line or the file's write time. */
  private long firstSeenMillis = -1;
  private String folderLabel;
  private int badLines;
  private boolean readError;

  private String summary = "";
  private String todo = "";
  private int todoDone;
  private int todoTotal;
  private long detailMillis = -1;
  private final ArrayDeque<String> files = new ArrayDeque<>();

  private String userTitle;
  private String madeTitle;
  private Usage contextUsage;
  private String contextKey; // the usage block contextUsage measured
  private long contextMillis = Long.MIN_VALUE;
  private long compactedFromTokens;
  private long compactedMillis = Long.MIN_VALUE;
  private String workingFolder;
  private long folderMillis = Long.MIN_VALUE;
  private String model;
  private long modelMillis = Long.MIN_VALUE;

  private final Avoidable.Reader avoidable = new Avoidable.Reader();

  /** The summary of the avoidable items collected from this session's lines. */
  public Avoidable.Summary avoidable() {
    return Avoidable.summary(avoidable.items());
  }

  /** The collector this session's lines are fed into. */
  Avoidable.Reader avoidableReader() {
    return avoidable;
  }

  public Session(String id) {
    this.id = id;
  }

  /** The newest working folder recorded, a full path; null before a line carried one. */
  public String workingFolder() {
    return workingFolder;
  }

  /** The newest model a turn ran on; null until one is recorded. */
  public String model() {
    return model;
  }

  /** The context fill, measured without a current time. */
  public ContextFill context() {
    return context(0);
  }

  /**
   * How full the context is, from the latest usage measurement and the newest compaction, with
   * {@code window} as the fallback window; null if no usage has been seen.
   */
  public ContextFill context(long window) {
    return contextUsage == null
        ? null
        : ContextFill.measured(
            contextUsage.input + contextUsage.cacheWrite + contextUsage.cacheRead,
            compactedFromTokens,
            window);
  }

  public String id() {
    return id;
  }

  /**
   * Folds a line's facts in. Subagent and sidechain lines only contribute their time and the
   * files they name.
   */
  public void apply(Entry entry, boolean subagent) {
    // Only a positive line time can lower the earliest time, so an undated line never sets it.
    if (entry.timeMillis > 0 && (firstSeenMillis < 0 || entry.timeMillis < firstSeenMillis)) {
      firstSeenMillis = entry.timeMillis;
    }
    // Ignored lines never count as activity, and an out-of-order older line never moves this back.
    if (entry.kind != Entry.Kind.IGNORE && entry.timeMillis > lastEntryMillis) {
      lastEntryMillis = entry.timeMillis;
    }
    // Most recent first, at most eight names.
    if (entry.detail != null) {
      for (String path : entry.detail.files()) {
        // Removing first moves a repeated name to the front instead of keeping it twice.
        files.remove(path);
        files.addFirst(path);
        while (files.size() > 8) {
          files.removeLast();
        }
      }
    }
    // Everything below describes the main conversation only, so a subagent's folder, model, usage
    // or state never replaces it.
    if (subagent || entry.sidechain) {
      return;
    }
    // With equal times the line read later wins. Since the mark starts at Long.MIN_VALUE, the
    // first line with a folder is always taken, even an undated one.
    if (entry.cwd != null && !entry.cwd.isBlank() && entry.timeMillis >= folderMillis) {
      workingFolder = entry.cwd;
      folderMillis = entry.timeMillis;
    }
    if (entry.model != null
        && !entry.model.isBlank()
        && !"<synthetic>".equals(entry.model)
        && entry.timeMillis >= modelMillis) {
      // "<synthetic>" names no model a turn actually ran on.
      model = entry.model;
      modelMillis = entry.timeMillis;
    }
    // A compaction is kept even when a later usage block arrives; context() weighs both.
    if (entry.compactTokens > 0 && entry.timeMillis >= compactedMillis) {
      compactedFromTokens = entry.compactTokens;
      compactedMillis = entry.timeMillis;
    }
    if (entry.usage != null && !entry.usage.isZero()) {
      // Lines of one usage block are merged by field-wise maximum, so the result does not
      // depend on which of them is read last.
      if (entry.usageKey != null && entry.usageKey.equals(contextKey)) {
        contextUsage = contextUsage.max(entry.usage);
      } else if (entry.timeMillis >= contextMillis) {
        contextKey = entry.usageKey;
        contextUsage = entry.usage;
        contextMillis = entry.timeMillis;
      }
    }
    // Titles follow read order, not line time. A user title always outranks a generated one in
    // title().
    if (entry.title != null) {
      if (entry.userTitle) {
        userTitle = entry.title;
      } else {
        madeTitle = entry.title;
      }
    }
    if (entry.detail != null && entry.timeMillis >= detailMillis) {
      detailMillis = entry.timeMillis;
      // An empty summary or checklist does not wipe the last one seen.
      if (!entry.detail.summary().isEmpty()) {
        summary = entry.detail.summary();
      }
      if (entry.detail.todoTotal() > 0) {
        todo = entry.detail.todo();
        todoDone = entry.detail.todoDone();
        todoTotal = entry.detail.todoTotal();
      }
    }
    if (entry.cwd != null && !entry.cwd.isBlank()) {
      folderLabel = lastPathPart(entry.cwd);
    }
    if (entry.kind != Entry.Kind.IGNORE) {
      // Only the line right after a tool call or an error records a Resume, and only the newest
      // such pair is kept.
      if (lastKind == Entry.Kind.ASSISTANT_TOOL_USE
          || lastKind == Entry.Kind.ASSISTANT_ERROR
          || lastKind == Entry.Kind.SYSTEM_ERROR) {
        resume = new Resume(entry.kind, lastKindTime, entry.timeMillis);
      }
      lastKind = entry.kind;
      lastKindTime = entry.timeMillis;
      // Replaced on every meaningful line, so it becomes null after any line that carries no code.
      lastErrorCode = entry.errorCode;
    }
  }

  /**
   * What the session has said about itself; empty fields where it has said nothing.
   *
   * @param summary the newest summary, as-is.
   * @param todo    the open checklist step, if any.
   * @param files   files it has worked on, most recent first; bare names.
   */
  public record Details(String summary, String todo, int todoDone, int todoTotal, List<String> files) {
    public static final Details NONE = new Details("", "", 0, 0, List.of());

    public Details {
      // Copies the list, so a Details never changes after it is built.
      files = List.copyOf(files);
    }

    /** Anything to show at all. */
    public boolean available() {
      return !summary.isEmpty() || !todo.isEmpty() || todoTotal > 0 || !files.isEmpty();
    }

    /**
     * The one line to answer with: the open step with the checklist's tally, otherwise the
     * summary.
     */
    public String workingOn() {
      if (!todo.isEmpty()) {
        // Example: "Run tests (2 of 5 tasks done)".
        return todo + " (" + todoDone + " of " + todoTotal + " tasks done)";
      }
      // A finished checklist without a summary still says something.
      if (todoTotal > 0 && todoDone == todoTotal) {
        return summary.isEmpty() ? "All " + todoTotal + " tasks done" : summary;
      }
      return summary;
    }
  }

  public Details details() {
    return new Details(summary, todo, todoDone, todoTotal, List.copyOf(files));
  }

  /** Takes a write time of the log file. */
  public void touched(long lastWriteMillis) {
    if (lastWriteMillis > this.lastWriteMillis) { // -1 still means untouched
      this.lastWriteMillis = lastWriteMillis;
    }
    // With no time known yet, the write time is taken as it is. After that, only a positive,
    // earlier write time lowers it.
    if (firstSeenMillis < 0
        || lastWriteMillis > 0 && lastWriteMillis < firstSeenMillis) {
      firstSeenMillis = lastWriteMillis;
    }
  }

  /** Whether the session's newest line or write time lies ahead of {@code nowMillis}. */
  boolean ahead(long nowMillis) {
    return TimeAhead.is(Math.max(lastEntryMillis, lastWriteMillis), nowMillis);
  }

  public void badLine() {
    badLines++;
  }

  public void setReadError(boolean readError) {
    this.readError = readError;
  }

  public Resume resumed() {
    return resume;
  }

  /** The kind of the session's last meaningful line. */
  public Entry.Kind lastKind() {
    return lastKind;
  }

  /** The time of that line. */
  public long lastKindTime() {
    return lastKindTime;
  }

  /** The error code on that line, if it was an error and carried one. */
  public String lastErrorCode() {
    return lastErrorCode;
  }

  /** When the file last changed, -1 if unknown. */
  public long lastWriteMillis() {
    return lastWriteMillis;
  }

  /**
   * When the session last did anything: the earlier of the newest line's time and the file's
   * write time, whichever of them is known.
   */
  public long activityMillis() {
    // A line time of zero or less counts as unknown. The result is then the write time, which may
    // itself be -1.
    if (lastEntryMillis <= 0) {
      return lastWriteMillis;
    }
    // The earlier of the two is used. Example: last line at 10_000 and write at 12_000 give
    // 10_000.
    return lastWriteMillis < 0 ? lastEntryMillis : Math.min(lastEntryMillis, lastWriteMillis);
  }

  /** The earliest time known for this session. */
  public long firstSeenMillis() {
    return firstSeenMillis;
  }

  /** The title: the user's own if they set one, otherwise the generated one. */
  public String title() {
    return userTitle != null ? userTitle : madeTitle;
  }

  /** The last path component of the working directory. */
  public String folderLabel() {
    return folderLabel;
  }

  public int badLines() {
    return badLines;
  }

  public boolean readError() {
    return readError;
  }

  /**
   * What the state light says at {@code nowMillis}: red on errors, yellow while the last turn
   * is recent enough to still be in progress, green otherwise.
   */
  public Light light(long nowMillis, long openWaitMs, long toolWaitMs) {
    if (readError) {
      return Light.RED;
    }
    long activity = activityMillis();
    // With no known activity the gap is endless, so the light is never yellow.
    long gap = activity < 0 ? Long.MAX_VALUE : nowMillis - activity;
    return switch (lastKind) {
      case ASSISTANT_ERROR, SYSTEM_ERROR -> Light.RED;
      // Example with the defaults: a prompt 30 seconds old stays yellow, since 30_000 is under
      // 900_000.
      case USER_PROMPT, USER_TOOL_RESULT, ASSISTANT_TOOL_USE -> gap < toolWaitMs
          ? Light.YELLOW
          : Light.GREEN;
      case ASSISTANT_OPEN -> gap < openWaitMs ? Light.YELLOW : Light.GREEN;
      default -> Light.GREEN;
    };
  }

  public Light light(long nowMillis) {
    // The settle time governs open turns and the stall time governs prompts, tool results and tool
    // calls.
    return light(nowMillis, DEFAULT_SETTLE_MS, DEFAULT_STALL_MS);
  }

  /**
   * Whether a tool call has been quiet for at least {@code waitMs}, as it would be while it
   * waits for approval.
   */
  public boolean mayBeWaitingForYou(long nowMillis, long waitMs) {
    long activity = activityMillis();
    return !readError
        && lastKind == Entry.Kind.ASSISTANT_TOOL_USE
        && activity >= 0
        && nowMillis - activity >= waitMs;
  }

  public boolean mayBeWaitingForYou(long nowMillis) {
    return mayBeWaitingForYou(nowMillis, DEFAULT_WAIT_MS);
  }

  /** One line explaining the light. */
  public String reason(long nowMillis) {
    // Always uses the default thresholds, so the wording can differ from a light taken with other
    // wait times.
    Light light = light(nowMillis);
    if (readError) {
      return "The transcript could not be read.";
    }
    return switch (lastKind) {
      case ASSISTANT_ERROR -> "The last response was an API error"
          + (lastErrorCode == null ? "" : " (" + lastErrorCode + ")") + ".";
      case SYSTEM_ERROR -> "Claude Code logged an error"
          + (lastErrorCode == null ? "" : " (" + lastErrorCode + ")") + ".";
      case USER_PROMPT -> light == Light.YELLOW
          ? "Waiting for the model to answer a prompt."
          : "No activity for a long time after a prompt.";
      case USER_TOOL_RESULT -> light == Light.YELLOW
          ? "A tool finished; the model is continuing."
          : "No activity for a long time.";
      case ASSISTANT_TOOL_USE -> light == Light.YELLOW
          ? "A tool is running or waiting for approval."
          : "A tool has been waiting a long time.";
      case ASSISTANT_OPEN -> light == Light.YELLOW
          ? "The model is writing."
          : "The last turn finished.";
      case ASSISTANT_DONE -> "The last turn finished.";
      case USER_INTERRUPT -> "The last turn was interrupted.";
      default -> "No turn activity yet.";
    };
  }

  static String lastPathPart(String cwd) {
    // A trailing slash or backslash is dropped: C:\work\project\ is project. The root returns
    // itself.
    String path = cwd.replace('\\', '/');
    // The length check keeps a bare "/" from being trimmed to nothing.
    while (path.endsWith("/") && path.length() > 1) {
      path = path.substring(0, path.length() - 1);
    }
    int slash = path.lastIndexOf('/');
    String part = slash >= 0 ? path.substring(slash + 1) : path;
    // An empty last part only happens for "/", which is returned as is.
    return part.isEmpty() ? path : part;
  }

  /** A turn that followed a tool call or an error: the next kind, when it began waiting, when it moved on. */
  public record Resume(Entry.Kind next, long from, long at) {}
}
