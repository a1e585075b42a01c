package usagemonitor.desktop.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import usagemonitor.desktop.ui.look.DarkStyle;
import usagemonitor.desktop.ui.look.Theme;

/**
 * How Stintmon asks.
 *
 * <p>Every question goes through here: each {@link JOptionPane} and the
 * {@link JDialog} built from it are dressed in the app's look by
 * {@link DarkStyle} before they are shown.</p>
 */
final class Ask {

    /** The skin every question is dressed in - the one the app is in. */
    static Theme theme() {
        return DarkStyle.current();
    }

    /** Not constructed: this class is only the way a question is asked. */
    private Ask() {
    }

    /** Shows a message. */
    static void showMessageDialog(Component parent, Object message) {
        showMessageDialog(parent, message, "Stintmon", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows a message. */
    static void showMessageDialog(Component parent, Object message, String title, int type) {
        show(new JOptionPane(message, type), parent, title);
    }

    /** Asks a question, shown as {@link JOptionPane#QUESTION_MESSAGE}. */
    static int showConfirmDialog(Component parent, Object message, String title, int options) {
        return showConfirmDialog(parent, message, title, options, JOptionPane.QUESTION_MESSAGE);
    }

    /** Asks a question. */
    static int showConfirmDialog(Component parent, Object message, String title, int options, int type) {
        return showOptionDialog(parent, message, title, options, type, null, null, null);
    }

    /** Asks a question with named buttons, and returns the index pressed; -1 if closed. */
    static int showOptionDialog(Component parent, Object message, String title, int options,
            int type, Icon icon, Object[] buttons, Object initial) {
        JOptionPane pane = new JOptionPane(message, type, options, icon, buttons, initial);
        pane.setInitialValue(initial);
        Object chosen = show(pane, parent, title);
        // A null value means the dialog was closed without a button, which is reported as
        // CLOSED_OPTION (-1).
        if (chosen == null) {
            return JOptionPane.CLOSED_OPTION;
        }
        if (buttons == null) {
            // With the standard buttons, the pane's value is the Integer option constant, such as
            // OK_OPTION. Any other value counts as closed.
            return chosen instanceof Integer i ? i : JOptionPane.CLOSED_OPTION;
        }
        // With named buttons, the value is the button object itself. It is matched by equals, so
        // if two buttons are equal the first index wins.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].equals(chosen)) {
                return i;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    /** Asks for a value. Null if cancelled. */
    static Object showInputDialog(Component parent, Object message, String title, int type, Icon icon,
            Object[] values, Object initial) {
        JOptionPane pane = inputPane(message, type, icon, values, initial);
        show(pane, parent, title);
        Object value = pane.getInputValue();
        // The input value stays UNINITIALIZED_VALUE unless a value was accepted, so cancel and
        // close both give null.
        return value == JOptionPane.UNINITIALIZED_VALUE ? null : value;
    }

    /** An input {@link JOptionPane}, for the caller that puts its own dialog around it. */
    static JOptionPane inputPane(Object message, int type, Icon icon, Object[] values, Object initial) {
        JOptionPane pane = new JOptionPane(message, type, JOptionPane.OK_CANCEL_OPTION, icon, null, null);
        pane.setWantsInput(true);
        pane.setSelectionValues(values);
        pane.setInitialSelectionValue(initial);
        return pane;
    }

    /** Dresses a {@link JOptionPane} in the app's look. */
    static JOptionPane styled(JOptionPane pane) {
        return DarkStyle.apply(pane, theme());
    }

    /** A {@code JOptionPane}'s {@link JDialog}, {@link #styled(JOptionPane) styled}. */
    static JDialog dialog(JOptionPane pane, Component parent, String title) {
        // The pane is styled before createDialog, so the dialog is built around the already styled
        // pane.
        JDialog dialog = styled(pane).createDialog(parent, title);
        // The dialog's root pane is dressed as well, not only the option pane.
        DarkStyle.apply(dialog.getRootPane(), theme());
        return dialog;
    }

    /**
     * Shows the pane in its styled dialog and returns the value chosen.
     */
    private static Object show(JOptionPane pane, Component parent, String title) {
        JDialog dialog = dialog(pane, parent, title);
        // Focus starts on the initial value.
        pane.selectInitialValue();
        // The dialog from createDialog is modal. setVisible returns only once it closes, so
        // getValue afterwards holds the answer.
        dialog.setVisible(true);
        dialog.dispose();
        return pane.getValue();
    }
}
