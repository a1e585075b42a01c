package usagemonitor.desktop.setup;

import java.nio.file.Path;
import java.util.regex.Pattern;

import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.statusline.Spool;

/**
 * The statusLine command written into settings.json: {@code "<java>" -jar "<jar>" hook --account
 * <id> --data "<folder>"}, quoted for the shell Claude Code runs it in. On Windows that shell is Git
 * Bash, so paths get forward slashes there too.
 */
public final class HookCommand {

  /** Any command of this app's hook, for whichever account and data folder. */
  private static final Pattern ANY = Pattern.compile(".* -jar .* hook --account [a-z0-9]{1,32} --data .+");

  private HookCommand() {}

  /**
   * The command for one account.
   *
   * @throws IllegalArgumentException for a bad account id, or on Windows a path with a quote in it
   */
  public static String build(Env env, Path java, Path jar, String account, Path dataDir) {
    return quote(env, java) + " -jar " + quote(env, jar) + tail(env, account, dataDir);
  }

  /** The end of the command that names the account and the data folder. */
  static String tail(Env env, String account, Path dataDir) {
    if (account == null || !Spool.ACCOUNT_FOLDER.matcher(account).matches()) {
      throw new IllegalArgumentException("bad account id");
    }
    return " hook --account " + account + " --data " + quote(env, dataDir);
  }

  /** Whether the command is this app's hook, for any account. */
  static boolean isHook(String command) {
    return command != null && ANY.matcher(command).matches();
  }

  /** One path as a single-quoted shell word. */
  private static String quote(Env env, Path path) {
    String text = path.toAbsolutePath().toString();
    if (env.isWindows()) {
      if (text.contains("'") || text.contains("\"")) {
        throw new IllegalArgumentException("a path has a quote in it: " + text);
      }
      return "'" + text.replace('\\', '/') + "'";
    }
    return "'" + text.replace("'", "'\\''") + "'";
  }
}
