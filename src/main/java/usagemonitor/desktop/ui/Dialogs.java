/*
 * Static helpers that show the app's modal dialogs through Ask: plain text, About with its licence
 * texts, rename, hide confirmation and the statusLine setup. Most message bodies go through
 * scroll, which builds a read-only text pane at a given size. setup runs in a fixed order: it
 * checks for the packaged jar, asks which action to take, builds a StatusLineSetup plan, shows
 * that plan's diff, and applies it only when the user agrees. Errors are reported in dialogs
 * rather than thrown to the caller, and the boolean results tell the caller whether anything
 * changed.
 */
package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import usagemonitor.core.Product;
import usagemonitor.core.WorkKinds;
import usagemonitor.core.text.LicenseWords;
import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.safety.PathGuard;
import usagemonitor.desktop.setup.StatusLineSetup;
import usagemonitor.desktop.tip.TipLink;

/** The app's dialogs, collected in one place. */
final class Dialogs {

  private Dialogs() {}

  /** A plain message with its text in a scrollable, read-only area. */
  static void text(Component parent, String title, String body) {
    // Uses wrapped prose text (monospace false) in a 520 by 260 pane.
    Ask.showMessageDialog(parent, scroll(body, false, 520, 260), title, JOptionPane.PLAIN_MESSAGE);
  }

  // The support button is switched off here, so About normally shows its text alone
  static void about(Component parent) {
    boolean supportable = false;
    // With supportable and licences both false, aboutOptions returns only {"OK"}, so the length
    // check below shows the plain text dialog and returns.
    Object[] options = aboutOptions(supportable, false);
    if (options.length == 1) {
      text(parent, "About Stintmon", aboutText());
      return;
    }
    // chosen turns the returned index into its button label, so closing the window (-1) gives null
    // and neither branch below runs.
    Object chosen = chosen(options, Ask.showOptionDialog(parent,
        scroll(aboutText() + (supportable
            ? "\n\nOptional tip. It doesn't unlock anything and isn't a tax-deductible donation."
            : ""), false, 520, 260),
        "About Stintmon", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
        null, options, options[0]));
    // Buttons are matched by their label text, so these strings must stay identical to the ones
    // added in aboutOptions.
    if ("Support the developer".equals(chosen)) {
      TipLink.open();
    } else if ("Open-source licenses".equals(chosen)) {
      text(parent, "Open-source licenses", licensesText());
    }
  }

  /** The buttons behind About, without the licences button. */
  static Object[] aboutOptions(boolean supportable) {
    return aboutOptions(supportable, false);
  }

  /** The buttons behind About: OK, then the licences and support buttons when asked for. */
  static Object[] aboutOptions(boolean supportable, boolean licenses) {
    // OK is always first, so it is index 0 and the default; for example, (true, true) gives OK,
    // licences, support.
    List<Object> options = new ArrayList<>(List.of("OK"));
    if (licenses) options.add("Open-source licenses");
    if (supportable) options.add("Support the developer");
    return options.toArray();
  }

  /**
   * The option picked by its index, or null when the dialog was closed (-1) or the index is out
   * of range.
   */
  static Object chosen(Object[] options, int answer) {
    // For example, three options with answer 3 give null, as does answer -1.
    return answer >= 0 && answer < options.length ? options[answer] : null;
  }

  /** The licence texts, each read from the bundled fonts folder; a missing or unreadable one is null. */
  static String licensesText() {
    // LicenseWords.body is handed a loader that reads each source's licence from the classpath
    // folder /fonts/.
    return LicenseWords.body(source -> {
      try (InputStream in = Dialogs.class.getResourceAsStream("/fonts/" + source.license())) {
        // getResourceAsStream gives null for a resource that is absent; try-with-resources skips
        // closing a null resource, so that case returns null without an exception.
        return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        return null;
      }
    });
  }

  static String aboutText() {
    return "Stintmon\u2122\nUsage monitor for Claude Code (monitoring only; one person's own accounts).\n"
        + Product.COPYRIGHT_SIGN + ". All rights reserved.\n\n"
        + "Monitoring only; one person's own accounts. "
        + "No account switching, no limit workarounds.\n\n"
        + WorkKinds.HELP + "\n\n"
        + "Unofficial estimates. Stintmon estimates your Claude Code usage on your own "
        + "computer. The numbers can be wrong, late or missing and are not official figures. "
        + "Independent project, not affiliated with, endorsed by or sponsored by Anthropic, "
        + "PBC. 'Claude' and 'Claude Code' are trademarks of Anthropic, PBC, used only to "
        + "describe what this tool works with. Stintmon never reads your login credentials, "
        + "such as Claude Code's sign-in file or tokens, and never uses your claude.ai, "
        + "ChatGPT, or Google sign-in. It contacts a provider's servers (Anthropic, OpenAI, "
        + "Google, or xAI) only if you add your own API key, and then only to read your own "
        + "usage or costs from that provider's official API. Its numbers are unofficial "
        + "estimates and can be wrong. Provided 'as is', without warranty of any kind; use at "
        + "your own risk. All rights reserved.";
  }

  /**
   * Asks for a new name for the account in view; the folder stays as it is. True when a new name
   * was saved.
   */
  static boolean rename(Component parent, AppCore core, AccountView view) {
    Object answer = Ask.showInputDialog(parent,
        "New name for this account. Paired phones show this name; until you choose one they "
            + "show \"Account N\"," + System.lineSeparator()
            + "because folder names never leave this PC.",
        "Rename " + view.alias, JOptionPane.PLAIN_MESSAGE, null, null, view.alias);
    // Cancel returns null, and an unchanged name also returns false, so core.rename is never
    // called. The comparison is exact, so a name that differs only by spaces still counts as new.
    if (answer == null || answer.toString().equals(view.alias)) return false;
    try {
      // An IllegalArgumentException from rename carries a message that is shown to the user as a
      // warning; an IOException gets a fixed error text instead. Both cases fall through to return
      // false.
      core.rename(view.accountId, answer.toString());
      return true;
    } catch (IllegalArgumentException e) {
      Ask.showMessageDialog(parent, e.getMessage(), "Rename", JOptionPane.WARNING_MESSAGE);
    } catch (IOException e) {
      Ask.showMessageDialog(parent, "The name could not be saved.", "Rename",
          JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }

  /** Whether the account should leave the overview; true only when the user confirms with OK. */
  static boolean confirmHide(Component parent, String alias) {
    // Closing the window returns CLOSED_OPTION, which is not OK_OPTION, so it counts as not
    // confirmed.
    return Ask.showConfirmDialog(parent, hideQuestion(alias),
        "Hide " + alias, JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
  }

  /** The wording of that question: what hiding does, that nothing is deleted, and the way back. */
  static String hideQuestion(String alias) {
    return "Hide " + alias + "? It leaves this window and paired phones stop getting its numbers."
        + System.lineSeparator()
        + "Nothing is deleted: its folder is left as it is. "
        + "To bring it back, use Show at the bottom of the overview.";
  }

  /** One account's statusLine helper: install, remove, or restore settings.json from a backup. */
  static void setup(Component parent, AppCore core, AccountView view) {
    Path jar = AppCore.currentJar();
    // Without a running jar there is nothing for the hook command to point at, so the method stops
    // before any settings are touched.
    if (jar == null) {
      Ask.showMessageDialog(parent,
          "The statusLine helper needs the packaged app (stintmon-desktop.jar).\n"
              + "Build it with \"build desktop\" and start the app from that jar.",
          "statusLine setup", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    // The answer indices below depend on this order: 0 installs, 1 removes, 2 restores and 3
    // cancels. Cancel is also the default button.
    String[] choices = {"Set up", "Remove", "Restore a backup…", "Cancel"};
    int answer = Ask.showOptionDialog(parent, scroll(SetupTexts.intro(view.alias), false, 520, 200),
        "statusLine setup: " + view.alias, JOptionPane.DEFAULT_OPTION,
        JOptionPane.QUESTION_MESSAGE, null, choices, choices[3]);
    // -1 means the dialog was closed.
    if (answer < 0 || answer == 3) return;
    try {
      StatusLineSetup setup = core.setup(view.accountId, StatusLineSetup.Access.USER_CONSENTED);
      StatusLineSetup.Plan plan;
      if (answer == 0) {
        // The hook command is built from the account, the running Java and the jar found above.
        plan = setup.planInstall(
            core.hookCommand(view.accountId, AppCore.currentJava(), jar));
      } else if (answer == 1) {
        plan = setup.planRemove();
      } else {
        List<Path> backups = setup.backups();
        if (backups.isEmpty()) {
          Ask.showMessageDialog(parent, "There are no backups from this app for this account.");
          return;
        }
        // Backups are offered by file name, and the first one is preselected.
        Object[] labels = backups.stream().map(b -> b.getFileName().toString()).toArray();
        Object picked = Ask.showInputDialog(parent,
            "Restore settings.json from which backup (UTC time)?", "Restore",
            JOptionPane.QUESTION_MESSAGE, null, labels, labels[0]);
        if (picked == null) return;
        // The picked label is mapped back to its Path by its position; if two backups shared a
        // file name, indexOf would return the first.
        plan = setup.planRestore(backups.get(Arrays.asList(labels).indexOf(picked)));
      }
      // A plan that cannot apply is only reported. plan.problem.warning chooses between warning
      // and information.
      if (!plan.canApply()) {
        Ask.showMessageDialog(parent, plan.message, "statusLine setup",
            plan.problem.warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // The exact diff is shown first; nothing is written without the agree button
      String[] decision = {"Agree and change settings.json", "Cancel"};
      // The message array shows the text stacked above the diff pane. Only index 0 (agree)
      // continues; Cancel (1) and closing (-1) both return with nothing written.
      if (Ask.showOptionDialog(parent,
          new Object[] {plan.message
              + "\n\nThis is the exact change to settings.json (\"-\" lines are removed, "
              + "\"+\" lines added). A backup is made first. Nothing is written unless you agree.",
              scroll(plan.diff, true, 640, 320)},
          "Check the change", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
          null, decision, decision[1]) != 0)
        return;
      // apply receives the current time and may return no backup path, in which case done receives
      // null.
      Path backup = setup.apply(plan, System.currentTimeMillis());
      Ask.showMessageDialog(parent,
          SetupTexts.done(backup == null ? null : backup.getFileName().toString()));
    } catch (StatusLineSetup.ChangedException e) {
      // This case is handled apart from the general failures below, so the user is told to reopen
      // the setup instead of seeing an error.
      Ask.showMessageDialog(parent,
          "settings.json changed while the change was shown, so nothing was written. "
              + "Open the setup again to see the new change.",
          "statusLine setup", JOptionPane.WARNING_MESSAGE);
    } catch (IOException | PathGuard.GuardException | IllegalArgumentException e) {
      Ask.showMessageDialog(parent, SetupTexts.failed(e.getMessage()),
          "statusLine setup", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Read-only, selectable text in a scroll pane; monospace text keeps its lines unwrapped.
   */
  private static JScrollPane scroll(String text, boolean monospace, int width, int height) {
    // Prose wraps at word boundaries. Monospace text such as a diff keeps whole lines and scrolls
    // sideways.
    JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setLineWrap(!monospace);
    area.setWrapStyleWord(true);
    // Keeps the view at the top of long text.
    area.setCaretPosition(0);
    // Keeps the default font's size and changes only the family.
    if (monospace) area.setFont(new Font(Font.MONOSPACED, Font.PLAIN,
        area.getFont().getSize()));
    JScrollPane pane = new JScrollPane(area);
    pane.setPreferredSize(new Dimension(width, height));
    return pane;
  }
}
