package usagemonitor.desktop.app;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import usagemonitor.desktop.accounts.Account;
import usagemonitor.desktop.accounts.AccountRegistry;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.setup.StatusLineSetup;
import usagemonitor.desktop.statusline.Spool;

/**
 * Removes the status line entry from each account's {@code settings.json}, for the uninstaller.
 *
 * <p>A {@code settings.json} that cannot be read is left as it is.
 */
public final class StatusLineUninstall {

  /** The argument the uninstaller passes. */
  public static final String ARG = "remove-status-line";

  private StatusLineUninstall() {}

  /**
   * Remove every entry this data folder gave. Make no changes when even one config-dir cannot be
   * read, so a bad file cannot leave the others changed first.
   *
   * @return 0 when every entry is removed or there was nothing to remove, 1 when something was
   *     refused; the problems are printed.
   */
  public static int run(Env env, Path dataDir, StatusLineSetup.Access access, PrintStream out) {
    Path accounts = dataDir.resolve("accounts.json");
    // With no accounts file, the exit is 0 and nothing is printed.
    if (!Files.isRegularFile(accounts)) {
      // With no accounts list there is nothing to put back.
      return 0;
    }
    AccountRegistry registry;
    try {
      registry = AccountRegistry.load(accounts);
    } catch (IOException | RuntimeException e) {
      out.println("The accounts list could not be read, so no settings file was changed.");
      return 1;
    }
    // Two accounts sharing a name get the second one keyed with its id as well.
    Map<String, StatusLineSetup> lines = new LinkedHashMap<>();
    for (Account account : registry.accounts()) {
      // Two accounts named "Work" become "Work" and "Work (<id>)", so the second is not dropped
      // from the map.
      String key =
          lines.containsKey(account.alias())
              ? account.alias() + " (" + account.id() + ")"
              : account.alias();
      lines.put(key, new StatusLineSetup(account.configDir(), account.id(),
          new Spool(dataDir, account.id()), env, access));
    }
    List<String> problems = new ArrayList<>();
    // The same all-or-none planning as DeleteAll. The list of accounts put back is not used here.
    boolean clean = DeleteAll.putBack(lines, problems, new ArrayList<>());
    // Each problem names what to look at by hand.
    for (String line : problems) {
      out.println(line);
    }
    // 1 also when an apply failed partway, in which case the accounts before it stay put back.
    return clean ? 0 : 1;
  }
}
