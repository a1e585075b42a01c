package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import usagemonitor.desktop.lock.PinLock;

/**
 * What the app-lock dialogs say, and the decisions behind the buttons, kept
 * apart from the Swing so a test can read them.
 *
 * <p>{@link #setPin} and {@link #unlock} show the modal dialogs.
 */
final class AppLockDialog {

    private AppLockDialog() {
    }

    static final String TITLE = "App lock";

    /** The honest limit, said up front. */
    static final String DETAIL = "Asks for a PIN when you open Stintmon "
            + "after the minutes you pick. The PIN stays on this PC only, "
            + "kept as a salted slow hash, and is never sent anywhere. "
            + "There is no recovery service: if you forget it, quit the app, "
            + "delete app-lock.json from the app's data folder and set a new one.";

    static final String WRONG = "Wrong PIN.";
    static final String DIFFERENT = "The two PINs are not the same.";

    /**
     * What the lock screen should say after a try - the whole of the message, in
     * one place and testable. Null means open the app.
     *
     * @param check the answer from {@link PinLock#check}
     */
    static String result(PinLock.Check check, long waitUntil, long now) {
        // The wait wording appears only while waitUntil is still ahead of now. Once it has passed,
        // wait is null.
        String wait = waitUntil > now
                ? "Too many wrong tries. Try again in "
                        + waitText(waitUntil - now) + "." : null;
        return switch (check) {
            // OFF opens the app as OK does, because no lock is set.
            case OK, OFF -> null;
            case WRONG -> wait == null ? WRONG : WRONG + " " + wait;
            // A WAIT answer whose wait has already run out tells the user to try again rather than
            // showing a zero wait.
            case WAIT -> wait == null ? "Try again now." : wait;
        };
    }

    private static String waitText(long millis) {
        // Up to a minute is shown in whole seconds, rounded up: 1 ms gives "1 second" and 60 000
        // ms gives "60 seconds". Longer waits are shown in minutes, rounded up: 60 001 ms gives "2
        // minutes". The minute count is therefore never 1, so the plural is always right.
        if (millis <= 60_000L) {
            long seconds = (millis + 999) / 1000;
            return seconds + (seconds == 1 ? " second" : " seconds");
        }
        long minutes = (millis + 59_999) / 60_000;
        return minutes + " minutes";
    }

    /**
     * Why a new PIN is not acceptable, or null when it is. Both fields must
     * match.
     */
    static String newPinProblem(char[] pin, char[] again) {
        // PinLock's own rule is checked first, so a weak PIN is reported even when the two fields
        // differ.
        String problem = PinLock.problem(pin);
        if (problem != null) {
            return problem;
        }
        return Arrays.equals(pin, again) ? null : DIFFERENT;
    }

    /**
     * Ask for a new PIN twice, and save it. Re-asks until they agree or the
     * dialog is cancelled - looping rather than recursing.
     *
     * @return true if a PIN was set
     */
    static boolean setPin(Component parent, PinLock lock) {
        // The note starts as DETAIL. After a failed try it holds only the last problem, which the
        // next dialog shows in its place.
        String note = DETAIL;
        while (true) {
            JPasswordField first = new JPasswordField(16);
            JPasswordField again = new JPasswordField(16);
            JPanel form = new JPanel(new GridLayout(0, 1, 0, 6));
            form.add(new JLabel("<html><div style='width:320px'>"
                    + escape(note) + "</div></html>"));
            form.add(new JLabel("New PIN (at least 6 characters)"));
            form.add(first);
            form.add(new JLabel("The same PIN again"));
            form.add(again);
            int choice = Ask.showConfirmDialog(parent, form, TITLE,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Both fields are read before the cancel check, so the finally block can wipe both
            // arrays on every path.
            char[] one = first.getPassword();
            char[] two = again.getPassword();
            try {
                if (choice != JOptionPane.OK_OPTION) {
                    return false;
                }
                String problem = newPinProblem(one, two);
                if (problem != null) {
                    note = problem;
                    // Continue still runs the finally block, so the arrays are wiped before the
                    // next dialog.
                    continue;
                }
                lock.set(one);
                return true;
            } catch (IOException e) {
                // Say so, and ask again.
                note = "The PIN could not be saved: " + e.getMessage();
            } finally {
                Arrays.fill(one, '\0');
                Arrays.fill(two, '\0');
            }
        }
    }

    /**
     * Keep asking until the right PIN is given or the dialog is cancelled.
     *
     * @return true once the app may open
     */
    static boolean unlock(Component parent, PinLock lock, String note) {
        while (true) {
            JPasswordField field = new JPasswordField(16);
            JPanel form = new JPanel(new GridLayout(0, 1, 0, 6));
            form.add(new JLabel(escape(note)));
            form.add(field);
            int choice = Ask.showConfirmDialog(parent, form,
                    "Stintmon is locked", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            char[] pin = field.getPassword();
            try {
                if (choice != JOptionPane.OK_OPTION) {
                    return false;
                }
                // The time is read once and given to both check and result, so the wait shown
                // matches the check that was made.
                long now = System.currentTimeMillis();
                String answer = result(lock.check(pin, now), lock.waitUntil(), now);
                if (answer == null) {
                    return true;
                }
                note = answer;
            } catch (IOException e) {
                // A failed save does not end it either: it says so, and asks again.
                note = "The app lock's file could not be saved: " + e.getMessage();
            } finally {
                Arrays.fill(pin, '\0');
            }
        }
    }

    /**
     * Only & and < are replaced. That stops the note from opening a tag or entity inside the html
     * wrapper.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
