package usagemonitor.desktop.app;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.desktop.platform.StartWithWindows;
import usagemonitor.desktop.safety.PathGuard;
import usagemonitor.desktop.setup.StatusLineSetup;

/**
 * The one path that takes the tool away: the statusline settings are put back, the phones are told,
 * and only then is the folder deleted. Deleting first would leave a phone that still trusts a PC
 * that no longer exists.
 */
public final class DeleteAll {

  /** Windows declined to remove the startup entry. */
  public static final String STARTUP_STAYED =
      "Start with Windows could not be turned off. Turn it off in Windows Settings, under Apps > Startup.";

  /** The phones were only partly told that the pairing is over. */
  public static final String PHONES_FAILED =
      "The paired phones could not all be told. They can no longer reach this PC; remove the pairing on each phone.";

  /** Problems that stop the deletion, since that settings file would be left as it is. */
  static final Set<StatusLineSetup.Problem> STOPS =
      Set.of(
          StatusLineSetup.Problem.INVALID_JSON,
          StatusLineSetup.Problem.TOO_BIG,
          StatusLineSetup.Problem.OTHER_ACCOUNT);

  /** What was actually achieved, for the dialog to state plainly. */
  public record Report(
      boolean wiped,
      List<String> problems,
      List<String> putBack,
      int phones,
      List<Path> backups,
      DataWipe.Result wipe) {}

  /** Whatever tells the phones. */
  public interface Phones {
    int forgetAll() throws IOException;
  }

  private DeleteAll() {}

  /** Delete, or say why nothing was deleted. */
  public static Report run(
      Map<String, StatusLineSetup> lines,
      StartWithWindows startup,
      Phones phones,
      Runnable stopChains,
      Runnable stopScripts,
      Path dataDir,
      boolean removedScripts) {
    ArrayList<String> problems = new ArrayList<>();

    // The statusline settings first, and all of them or none. A settings file that cannot be read
    // stops the whole thing.
    ArrayList<String> alreadyRemoved = new ArrayList<>();
    // Refused before anything else happens: startup, the phones and the folder are untouched, and
    // the report has zero phones and no wipe result.
    if (!putBack(lines, problems, alreadyRemoved)) {
      return new Report(false, List.copyOf(problems), List.copyOf(alreadyRemoved), 0, backups(lines), null);
    }

    // Failing to turn startup off is reported, but it does not stop the deletion.
    if (startup.on() && !startup.set(false)) {
      problems.add(STARTUP_STAYED);
    }

    // This sits after the settings on purpose. Deleting first would leave a phone that still
    // trusts a PC that no longer holds its keys.
    int told = 0;
    try {
      // RuntimeException is caught as well, so a failing phone link never stops the deletion. told
      // stays 0 then.
      told = phones.forgetAll();
    } catch (IOException | RuntimeException e) {
      problems.add(PHONES_FAILED);
    }

    // Both the running chains and the running scripts would write into the folder while it was
    // being deleted.
    stopChains.run();
    stopScripts.run();

    // Only after the settings were given back and the processes stopped.
    DataWipe.Result wiped;
    try {
      wiped = DataWipe.run(dataDir, removedScripts);
    } catch (IOException e) {
      // run() keeps moving when it hits a locked or held-open file, so an I/O error here is the
      // walk failing to read the folder. Which files are gone is not known, so say that rather
      // than invent a count.
      problems.add("The data folder could not be read, so some files may be left.");
      // Zero deleted and no names. The message above is what tells the user the count is unknown.
      wiped = new DataWipe.Result(0, List.of(), List.of());
    }
    return new Report(true, List.copyOf(problems), List.copyOf(alreadyRemoved), told, backups(lines), wiped);
  }

  /** Give back every config-dir that still names our query, all of them planned before any is applied. */
  static boolean putBack(Map<String, StatusLineSetup> lines, List<String> problems, List<String> done) {
    // Judged for all of them before any is touched, so a problem on the last one does not leave
    // some accounts given back and some not.
    java.util.LinkedHashMap<String, StatusLineSetup.Plan> plans = new java.util.LinkedHashMap<>();
    // The caller may pass problems that already hold entries. Only the ones added here stop the
    // deletion.
    int spotted = problems.size();
    for (Map.Entry<String, StatusLineSetup> e : lines.entrySet()) {
      try {
        StatusLineSetup.Plan plan = e.getValue().planRemove();
        if (plan.canApply()) {
          plans.put(e.getKey(), plan);
        } else if (STOPS.contains(plan.problem)) {
          problems.add(e.getKey() + ": " + plan.problem.message);
        }
      } catch (IOException | PathGuard.GuardException e2) {
        problems.add(e.getKey() + ": settings.json could not be read, so it was left as it is.");
      }
    }
    if (problems.size() != spotted) {
      return false;
    }
    for (Map.Entry<String, StatusLineSetup.Plan> e : plans.entrySet()) {
      try {
        // Applied in the order the lines map was walked, which plans keeps.
        lines.get(e.getKey()).apply(e.getValue(), System.currentTimeMillis());
        done.add(e.getKey());
      } catch (IOException | PathGuard.GuardException e2) {
        // What was applied so far stays put back, and nothing is deleted.
        problems.add(e.getKey() + ": settings.json changed or could not be written, so it was left as it is. Nothing was deleted.");
        // Stops at the first failure. done still names the accounts already put back, so the
        // report can list them.
        return false;
      }
    }
    return true;
  }

  /** Every backup taken on the way, for the dialog to name where they went. */
  private static List<Path> backups(Map<String, StatusLineSetup> lines) {
    java.util.ArrayList<Path> out = new java.util.ArrayList<>();
    for (StatusLineSetup line : lines.values()) {
      try {
        // Collected whether or not putBack went through, so a refused deletion still names the
        // backups.
        out.addAll(line.backups());
      } catch (IOException | PathGuard.GuardException e) {
        // A folder that cannot even be listed has nothing this dialog could show in it.
      }
    }
    return List.copyOf(out);
  }
}
