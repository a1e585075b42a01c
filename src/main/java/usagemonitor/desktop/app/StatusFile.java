package usagemonitor.desktop.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import usagemonitor.core.json.Json;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.safety.PathGuard;

/**
 * A status file for other programs on this computer to read.
 *
 * <p>It is written whole each time rather than appended, so a reader sees a complete picture as
 * of the last reading. Turning it off deletes it.
 *
 * <p><b>It is written only under the local AppData folder</b>, never in a synchronized folder.
 */
public final class StatusFile {

  public static final boolean ON = true;

  public static final String FILE = "status.json";

  /** An unchanged body is rewritten at most this often. */
  public static final long EVERY_MS = 60_000;

  private final Path file;
  private final boolean allowed;
  private String lastBody;
  /**
   * lastBody being null is what forces the first write. This value only matters once a body has
   * been written.
   */
  private long lastAt = Long.MIN_VALUE;

  public StatusFile(Path dataDir) {
    this(dataDir, true);
  }

  public StatusFile(Path dataDir, boolean allowed) {
    this.file = PathGuard.checkAppData(dataDir, dataDir.resolve(FILE));
    this.allowed = allowed;
  }

  /** A status file that is written only where {@link #placeAllowed} allows it. */
  public static StatusFile forApp(Path appData, Env env) {
    return new StatusFile(appData, placeAllowed(appData, env));
  }

  /** Whether the file may be written here. */
  public boolean allowed() {
    return allowed;
  }

  /**
   * Whether a data folder is kept inside the local Windows AppData folder rather than a roaming,
   * OneDrive, Dropbox or other synchronized location.
   */
  public static boolean placeAllowed(Path appData, Env env) {
    // A path starting with two backslashes is a network (UNC) path, and that is never allowed.
    if (!env.isWindows() || appData == null || appData.toString().startsWith("\\\\")) {
      return false;
    }
    String local = env.get("LOCALAPPDATA");
    Path localAppData =
        (local == null || local.isBlank()
                ? env.home().resolve("AppData").resolve("Local")
                : Path.of(local))
            .toAbsolutePath()
            .normalize();
    Path app = appData.toAbsolutePath().normalize();
    // Local AppData must sit under the home folder and not on a share. The data folder must lie
    // strictly inside it, not be it.
    if (localAppData.getRoot() == null
        || localAppData.getRoot().toString().startsWith("\\\\")
        || !localAppData.startsWith(env.home().toAbsolutePath().normalize())
        || !app.startsWith(localAppData)
        || app.equals(localAppData)) {
      return false;
    }
    // Every segment of the path is checked. A sync name matches exactly, or as a prefix when it is
    // longer than three letters, so "box" alone only matches a folder of that name.
    for (Path part : app) {
      String name = part.toString().toLowerCase(java.util.Locale.ROOT);
      for (String needle : SYNCED) {
        if (name.equals(needle) || (needle.length() > 3 && name.startsWith(needle))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Bring the file into line with a reading and with the setting.
   *
   * @return whether this changed anything.
   */
  public synchronized boolean update(LinkPayload payload, boolean enabled, long now)
      throws IOException {
    if (!enabled) {
      // Cleared so that turning it back on writes at once.
      lastBody = null;
      lastAt = Long.MIN_VALUE;
      // Off means gone at once, rather than at the next update.
      // A directory there instead is not something of ours, and deleteIfExists would throw on it.
      return Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS) ? false : Files.deleteIfExists(file);
    }
    if (payload == null || !allowed) {
      return false;
    }
    // The body leaves out written, so two readings that say the same thing compare equal.
    String body = Json.write(body(payload));
    // Rewritten when it has something to say, or once a minute to say nothing.
    if (body.equals(lastBody)
        && now >= lastAt
        && now - lastAt < EVERY_MS
        && Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
      return false;
    }
    // Written through AtomicFiles so a reader never sees it half-written.
    AtomicFiles.writeQuick(file, json(payload, now));
    // Recorded only after the write succeeded, so a failed write is tried again on the next call.
    lastBody = body;
    lastAt = now;
    return true;
  }

  /**
   * What the file says: {@code v}, {@code written} in epoch milliseconds, {@code accounts} and
   * {@code sessions}. Labels only. A {@code source} of {@code "none"} means that number is nothing:
   * null and 0 are not the same answer.
   */
  static String json(LinkPayload p, long now) {
    var root = new java.util.LinkedHashMap<String, Object>();
    root.put("v", 1L);
    root.put("written", now);
    root.putAll(body(p));
    return Json.write(root);
  }

  /** What the file says, without {@code v} and {@code written}. */
  private static Map<String, Object> body(LinkPayload p) {
    var root = new java.util.LinkedHashMap<String, Object>();
    var accounts = new java.util.ArrayList<Object>();
    for (var a : p.accounts) {
      var row = new java.util.LinkedHashMap<String, Object>();
      row.put("name", a.alias);
      row.put("light", a.light);
      // With noH5, fiveHour is null as a whole, unlike a limit that has no number, which still
      // carries source "none".
      row.put("fiveHour", a.noH5 ? null : limit(a.h5));
      row.put("weekly", limit(a.d7));
      accounts.add(row);
    }
    root.put("accounts", accounts);

    var sessions = new java.util.ArrayList<Object>();
    for (var s : p.sessions) {
      // An index below 0 or past the last account, for example -1.
      if (s.acct < 0 || s.acct >= p.accounts.size()) {
        continue; // A session with no account it can name is left out rather than guessed at.
      }
      var row = new java.util.LinkedHashMap<String, Object>();
      row.put("account", p.accounts.get(s.acct).alias);
      row.put("number", (long) s.label);
      row.put("light", s.status);
      row.put("pct", s.pct);
      sessions.add(row);
    }
    root.put("sessions", sessions);
    return root;
  }

  private static Map<String, Object> limit(LinkPayload.Limit l) {
    var row = new java.util.LinkedHashMap<String, Object>();
    // With no percentage, the times are nulled too, so a reader never sees a reset for a number
    // that is not there.
    boolean none = l.pct == null;
    row.put("pct", l.pct);
    row.put("source", none ? "none" : (l.est ? "estimate" : "claude"));
    row.put("resetsAt", none ? null : l.resetsAt);
    row.put("readAt", none ? null : l.asOf);
    return row;
  }

  /** Folder names that synchronize the user's files off this machine. */
  private static final java.util.List<String> SYNCED =
      java.util.List.of(
          "onedrive",
          "dropbox",
          "icloud",
          "google drive",
          "googledrive",
          "box",
          "mobile documents");
}
