package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import usagemonitor.desktop.link.LinkServer;

/**
 * The desktop's question when a new phone asks to pair: one short dialog with Allow / Block and a timeout.
 *
 * The testable parts (the message, the button values, and the waiting with its fallback) are pure statics; the
 * dialog itself is built through Ask.dialog.
 */
final class PairConfirm {

  static final String TITLE = "New phone";
  static final String ALLOW = "Allow";
  static final String BLOCK = "Block";
  /**
   * Fixed to English so the month reads the same on any system locale. For example, 13:05 on 3
   * March shows as "13:05, 3 Mar".
   */
  static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm, d MMM", Locale.ENGLISH);

  private PairConfirm() {
  }

  /** The main line, in plain English, with no button names: what phone, from when, what to decide. */
  static String message(String phone, long atMillis, ZoneId zone) {
    return "A new phone wants to pair with this computer:\n\n    " + phone
            + "\n    at " + TIME.format(Instant.ofEpochMilli(atMillis).atZone(zone))
            + "\n\nAllow it only if it is your own phone and you just scanned the code. Block refuses it."
            + " With no answer in two minutes, it is refused.";
  }

  /**
   * The option pane's value as a decision. Allow and Block are their own answer, anything else no answer, so a
   * closed dialog refuses exactly like silence.
   */
  static LinkServer.PairDecision decision(Object optionValue) {
    // A closed dialog leaves the pane's value null, and an unanswered one leaves it uninitialized.
    // Neither equals a button label, so both fall through to NO_ANSWER.
    return ALLOW.equals(optionValue)
            ? LinkServer.PairDecision.ALLOW
            : BLOCK.equals(optionValue) ? LinkServer.PairDecision.BLOCK : LinkServer.PairDecision.NO_ANSWER;
  }

  /**
   * Waits for a pending decision. [ask] receives the completer the dialog completes when the user answers;
   * [cancel] always runs afterwards to close the dialog. A timeout, a failure or a null answer is NO_ANSWER.
   * Pure, so the refusal rule can be tested with a stub instead of a real Swing dialog.
   */
  static LinkServer.PairDecision await(Consumer<Consumer<LinkServer.PairDecision>> ask,
          Runnable cancel, long timeoutMillis) throws InterruptedException {
    CompletableFuture<LinkServer.PairDecision> answer = new CompletableFuture<>();
    try {
      // Only the first completion counts, because CompletableFuture.complete ignores later calls.
      // The windowClosed NO_ANSWER that follows a button press therefore never overrides the real
      // answer.
      ask.accept(answer::complete);
      LinkServer.PairDecision decision = answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
      return decision == null ? LinkServer.PairDecision.NO_ANSWER : decision;
    } catch (TimeoutException | ExecutionException | RuntimeException missingOrBroken) {
      return LinkServer.PairDecision.NO_ANSWER;
    } finally {
      cancel.run();
    }
  }

  /**
   * Asks the user on the EDT and blocks the calling thread until the answer, or refuses after two minutes.
   */
  static LinkServer.PairDecision ask(Component owner, String phone, long atMillis) throws InterruptedException {
    // A one-slot holder, since the lambdas cannot assign a local. Both lambdas run on the EDT and
    // the ask is queued before the cancel, so the cancel sees the dialog once it was built.
    JDialog[] shown = new JDialog[1];
    return await(answer -> SwingUtilities.invokeLater(() -> {
      JOptionPane pane = new JOptionPane(message(phone, atMillis, ZoneId.systemDefault()),
              JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
              new Object[] {ALLOW, BLOCK}, BLOCK);
      JDialog dialog = Ask.dialog(pane, owner, TITLE);
      dialog.setName("pairConfirm");
      dialog.setAlwaysOnTop(true);
      pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY,
              e -> {
                answer.accept(decision(pane.getValue()));
                dialog.dispose();
              });
      dialog.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          answer.accept(LinkServer.PairDecision.NO_ANSWER);
        }
      });
      shown[0] = dialog;
      // Focuses the initial value, Block, so a stray Enter refuses rather than allows.
      pane.selectInitialValue();
      dialog.setVisible(true);
      dialog.toFront();
    }),
            () -> SwingUtilities.invokeLater(() -> {
              if (shown[0] != null) {
                shown[0].dispose();
              }
            }),
            2 * 60_000L);
  }
}
