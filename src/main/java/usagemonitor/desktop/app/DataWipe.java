package usagemonitor.desktop.app;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import usagemonitor.desktop.history.HistoryStore;
import usagemonitor.desktop.providers.OwnKeys;
import usagemonitor.desktop.statusline.Spool;

/**
 * Removes what this tool put in the data folder, and nothing else. A stray export elsewhere in the
 * folder must survive.
 *
 * <p>The list is written out rather than derived from the writers, so a writer added later must be
 * added here too or it is never deleted. Tmp files are matched by shape, since their names carry a
 * number that changes with each write.
 */
public final class DataWipe {

  /** Files directly in the data folder. */
  public static final Set<String> TOP =
      Set.of(
          "accounts.json", "accounts.json.unreadable", "prefs.json",
          "devices.json", "devices.json.unreadable", "link-key.json", "link-key.json.damaged",
          "app-lock.json", "app-lock.json.unreadable", "other-usage.json", "app.lock",
          "pair-link.request", "pair-link.answer", "pair-link.answer.tmp",
          "set-relay.request", "show-window.request",
          OwnKeys.FILES.get(0), OwnKeys.FILES.get(1),
          "scripts-audit.log", "scripts-audit.log.1", "devices-audit.log", "devices-audit.log.1",
          "watch.json", "backdrop.png", "backdrop.png.new",
          "alerts.log", "alert-book.json", "script-checks.json", "spend-budgets.json",
          "status.json", "next-reset.ics");

  /**
   * Kept apart from TOP because these are deleted only when deleteScripts is true.
   */
  public static final Set<String> SCRIPTS = Set.of("scripts.json", "scripts.json.unreadable");

  /** Files in a statusline account folder. */
  public static final Set<String> SPOOL =
      Set.of(
          "alive.json", "limits.json", "history.jsonl", "chain.json", "lock",
          "chain-run.sh", "chain-run.cmd");

  /** Every name DataWipe knows about. */
  public static final Set<String> NAMES;

  /** A tmp file is ".name.<number>.tmp", written beside the file it replaces. */
  private static final Pattern TEMP = Pattern.compile("\\.(.+)\\.\\d+\\.tmp");

  /** A script log is "<id>.log" or the one rotation keeps behind it. */
  private static final Pattern SCRIPT_LOG = Pattern.compile("\\d{1,9}\\.log(\\.1)?");

  /** A file in a seen folder. */
  private static final Pattern SEEN_FILE = Pattern.compile("[A-Za-z0-9_-]{1,64}\\.json");

  static {
    HashSet<String> all = new HashSet<>(TOP);
    all.addAll(SCRIPTS);
    all.addAll(SPOOL);
    // Folder names and names that are only ours inside a folder. They are added here so NAMES
    // covers every exact name the rules below accept.
    all.addAll(java.util.List.of("history", "since.json", "calibration",
        "script-logs", "running.txt", "statusline", "seen"));
    NAMES = Set.copyOf(all);
  }

  private DataWipe() {}

  public record Result(int deleted, List<String> leftOver, List<String> failed) {}

  /** The same deleted, leftOver and failed names for the same tree, whichever way it was walked. */
  public static Result run(Path dataDir, boolean deleteScripts) throws IOException {
    List<String> leftOver = new ArrayList<>();
    List<String> failed = new ArrayList<>();
    // A one-element array so the recursive walk can add to the count. It is not reset between
    // attempts, because files deleted on an earlier walk stay deleted.
    int[] deleted = {0};
    // Something may land in the folder between the walk and its delete. Walk it again then, at
    // most three times.
    for (int attempt = 0; attempt < 3 && Files.isDirectory(dataDir); attempt++) {
      // Each attempt reports only what its own walk found.
      leftOver.clear();
      failed.clear();
      wipe(dataDir, "", deleteScripts, deleted, leftOver, failed);
      // NOFOLLOW_LINKS means a data folder that is itself a link is not a directory here, so the
      // link is never deleted.
      if (!leftOver.isEmpty() || !failed.isEmpty()
          || !Files.readAttributes(dataDir, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isDirectory()) {
        break;
      }
      try {
        Files.delete(dataDir);
      } catch (DirectoryNotEmptyException raced) {
        // A file landed after the walk, so walk again. After the third attempt the folder stays,
        // and this is not reported.
        continue;
      } catch (IOException stillThere) {
        // It was emptied just above; the folder itself staying is not reported.
      }
      break;
    }
    // Sorted so the result does not depend on the order the file system lists entries.
    leftOver.sort(null);
    failed.sort(null);
    return new Result(deleted[0], List.copyOf(leftOver), List.copyOf(failed));
  }

  /** Walk one folder and judge what is in it by where it sits and what it is called. */
  private static void wipe(Path dir, String prefix, boolean withScripts, int[] deleted,
      List<String> leftOver, List<String> failed) throws IOException {
    // Listed in full before anything is deleted, so no deletion happens while the stream is open.
    List<Path> entries = new ArrayList<>();
    try (DirectoryStream<Path> all = Files.newDirectoryStream(dir)) {
      all.forEach(entries::add);
    }
    for (Path entry : entries) {
      String name = entry.getFileName().toString();
      String rel = prefix.isEmpty() ? name : prefix + "/" + name;
      BasicFileAttributes attr =
          Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      // Links and special files are never followed or deleted, even under one of our names. They
      // are reported as left over.
      if (attr.isSymbolicLink() || attr.isOther()) {
        leftOver.add(rel);
        continue;
      }
      if (attr.isDirectory()) {
        // A folder that is not ours is reported as one entry, and nothing inside it is entered.
        if (!oursDir(rel)) {
          leftOver.add(rel);
        } else {
          wipe(entry, rel, withScripts, deleted, leftOver, failed);
          try {
            // Folders are removed after their contents and are not counted in deleted; only files
            // are.
            Files.delete(entry);
          } catch (DirectoryNotEmptyException kept) {
            // Whatever is still inside was already reported by the walk below.
            continue;
          } catch (IOException e) {
            failed.add(rel);
          }
        }
        continue;
      }
      if (oursFile(rel, withScripts)) {
        try {
          Files.delete(entry);
          deleted[0]++;
        } catch (IOException e) {
          failed.add(rel);
        }
      } else if (!oursFile(rel, true)) {
        // scripts.json is removed only when asked for, but it is still ours and is not reported.
        // Everything else there is the user's.
        leftOver.add(rel);
      }
    }
  }

  /** Whether a file at this relative path belongs to this tool. */
  static boolean oursFile(String rel, boolean withScripts) {
    int cut = rel.lastIndexOf('/');
    String folder = cut < 0 ? "" : rel.substring(0, cut);
    String name = rel.substring(cut + 1);
    // A known name inside a foreign folder is still not ours.
    if (!folder.isEmpty() && !oursDir(folder)) {
      return false;
    }
    // A tmp file is judged by the name it replaces; one for a hidden name is never ours.
    Matcher temp = TEMP.matcher(name);
    // For example, ".accounts.json.4821.tmp" is judged as "accounts.json", and is deleted only
    // where that name would be.
    if (temp.matches()) {
      name = temp.group(1);
      if (name.startsWith(".")) {
        return false;
      }
    }
    // Depth follows oursDir: 0 is the data folder, 1 is history, calibration or script-logs, 2 is
    // statusline/<account>, 3 is its seen folder.
    String[] dirs = folder.isEmpty() ? new String[0] : folder.split("/");
    if (dirs.length == 0) {
      return TOP.contains(name) || (withScripts && SCRIPTS.contains(name));
    }
    if (dirs.length == 1) {
      // Day files in history are matched by shape.
      return dirs[0].equals("history")
          ? name.equals("since.json") || HistoryStore.DAY_FILE.matcher(name).matches()
          : dirs[0].equals("calibration")
          ? name.endsWith(".json")
              && Spool.ACCOUNT_FOLDER.matcher(name.substring(0, name.length() - 5)).matches()
          : dirs[0].equals("script-logs")
          ? SCRIPT_LOG.matcher(name).matches() || name.equals("running.txt")
          : false;
    }
    if (dirs.length == 2) {
      // Only statusline/<account> reaches here, since oursDir already refused every other
      // two-level path.
      return SPOOL.contains(name);
    }
    // Only statusline/<account>/seen reaches here.
    return SEEN_FILE.matcher(name).matches();
  }

  /** Whether a folder at this relative path belongs to this tool. */
  static boolean oursDir(String rel) {
    String[] dirs = rel.split("/");
    if (dirs.length == 1) {
      return Set.of("history", "calibration", "script-logs", "statusline").contains(dirs[0]);
    }
    if (dirs.length == 2) {
      return dirs[0].equals("statusline") && Spool.ACCOUNT_FOLDER.matcher(dirs[1]).matches();
    }
    if (dirs.length == 3) {
      return dirs[0].equals("statusline")
          && Spool.ACCOUNT_FOLDER.matcher(dirs[1]).matches()
          && dirs[2].equals("seen");
    }
    return false;
  }
}
