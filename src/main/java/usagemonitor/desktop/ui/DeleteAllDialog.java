package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import usagemonitor.desktop.app.DeleteAll;

/**
 * The confirmation and the write-up behind delete-all-data.
 *
 * <p>The warning names what is deleted and what is put back, and says
 * Stintmon quits.</p>
 */
final class DeleteAllDialog {

    private DeleteAllDialog() {
    }

    /** The whole warning, kept together. */
    static final String TITLE = "Delete all Stintmon data";
    static final String QUESTION = "This deletes everything Stintmon keeps on "
            + "this PC: your settings, usage history, saved API keys, phone "
            + "pairings (each paired phone is told it is cut off), and the "
            + "logs and audit logs.\n\nFirst it puts back each account's "
            + "earlier statusLine in Claude Code's settings.json, the same "
            + "way Remove does, and turns off Start with Windows. The "
            + "settings.json backups stay. Then Stintmon quits.\n\n"
            + "This can't be undone.";
    static final String SCRIPTS_BOX = "Also delete my imported scripts (the list "
            + "in Stintmon; your own script files are never deleted)";
    static final String YES = "Delete all and quit";

    /** The confirmation's message and its box - one definition. */
    static Object[] message(JCheckBox scriptsBox) {
        scriptsBox.setText(SCRIPTS_BOX);
        // The box is always reset to unticked and renamed, so a reused box never carries an
        // earlier choice.
        scriptsBox.setSelected(false);
        // Named so it can be found in the component tree.
        scriptsBox.setName("deleteScriptsToo");
        return new Object[]{QUESTION, scriptsBox};
    }

    /** Asks, and returns whether the imported-scripts list goes with the rest
     *  too. The box starts unticked. Null = cancelled. */
    static Boolean ask(Component parent) {
        JCheckBox scripts = new JCheckBox();
        String[] buttons = {YES, "Cancel"};
        // Only index 0 (YES) goes ahead. Cancel (1) and close (-1) both return null, and Cancel is
        // the default button.
        if (Ask.showOptionDialog(parent, message(scripts),
                TITLE, JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE, null, buttons, buttons[1])
                != 0) {
            return null;
        }
        return scripts.isSelected();
    }

    /**
     * The write-up of what was done and what is left.
     *
     * @param dir the data folder
     */
    static String report(DeleteAll.Report r, Path dir) {
        StringBuilder line = new StringBuilder();
        // When nothing was wiped, only the put-backs and problems are reported, and the
        // surrounding newlines are stripped.
        if (!r.wiped()) {
            // Nothing was deleted: say so, what was put back, and the problems.
            line.append("Nothing was deleted.\n");
            if (!r.putBack().isEmpty()) {
                line.append("\nThe earlier statusLine is back for: ")
                        .append(String.join(", ", r.putBack())).append(".\n");
            }
            for (String problem : r.problems()) {
                line.append('\n').append(problem).append('\n');
            }
            return line.toString().strip();
        }
        line.append("Deleted ").append(r.wipe().deleted())
                .append(r.wipe().deleted() == 1 ? " file" : " files")
                .append(" from ").append(dir).append(".\n");
        if (!r.putBack().isEmpty()) {
            line.append("\nThe earlier statusLine is back for: ")
                    .append(String.join(", ", r.putBack())).append(".\n");
        }
        if (r.phones() > 0) {
            line.append('\n').append(r.phones())
                    .append(r.phones() == 1 ? " phone was" : " phones were")
                    .append(" told and unpaired.\n");
        }
        list(line, "Your settings.json backups are kept:",
                r.backups().stream().map(Path::toString).toList());
        list(line, "These were left in the data folder because Stintmon didn't make them:",
                r.wipe().leftOver());
        list(line, "These could not be deleted:", r.wipe().failed());
        for (String problem : r.problems()) {
            line.append('\n').append(problem).append('\n');
        }
        line.append('\n').append("Stintmon").append(" will now quit. To finish, delete the ")
                .append("Stintmon").append(" .jar file and the folder ").append(dir)
                .append(r.wipe().leftOver().isEmpty() ? "." : " (move anything of yours out of it first).");
        return line.toString();
    }

    private static void list(StringBuilder line, String header, List<String> paths) {
        // An empty list adds nothing, not even its header.
        if (paths.isEmpty()) {
            return;
        }
        line.append('\n').append(header).append('\n');
        for (String path : paths) {
            line.append("  ").append(path).append('\n');
        }
    }

    /** A scrollable box - the list can be any length and must not size the dialog. */
    static void show(Component parent, DeleteAll.Report r, Path dir) {
        JTextArea text = new JTextArea(report(r, dir));
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        // The caret is moved to the start so the box opens scrolled to the top.
        text.setCaretPosition(0);
        JScrollPane box = new JScrollPane(text);
        // A fixed size keeps a long list scrolling inside the box rather than growing the dialog.
        box.setPreferredSize(new Dimension(560, 300));
        Ask.showMessageDialog(parent, box, TITLE,
                r.wiped() && r.problems().isEmpty() && r.wipe().failed().isEmpty()
                        ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }
}
