/*
 * Builds and shows a form for adding a ready-made script. The form has one radio button per
 * Starters.Tool, in enum order, plus a folder field with a Browse button. form returns the panel
 * together with its buttons and field wrapped in a Form. ask keeps showing that panel until the
 * user cancels or enters a folder that Starters.folderOk accepts. Form.tool maps the selected
 * button back to a tool by position, which depends on the buttons being built in
 * Starters.Tool.values() order.
 */
package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import usagemonitor.desktop.scripts.Starters;
import usagemonitor.desktop.ui.look.ChoiceRing;
import usagemonitor.desktop.ui.look.DarkStyle;
import usagemonitor.desktop.ui.look.Theme;

/** Asks which ready-made script to add and which folder it runs in. */
final class StarterDialog {

    /** The two things the user chose. */
    record Choice(Starters.Tool tool, String folder) {}

    private StarterDialog() {
    }

    /** Builds the panel and the controls behind it. */
    static Form form(Theme theme) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setName("starterForm");

        panel.add(left(text("Ready-made scripts that open a provider's own coding tool. You pick the "
            + "folder; nothing runs until you approve it and turn it on.", "starterIntro",
            Font.PLAIN, 13, theme.text)));
        panel.add(Box.createVerticalStrut(6));
        panel.add(left(text("Claude Code, Codex CLI and Gemini CLI belong to their owners. Stintmon "
            + "isn't affiliated with or endorsed by them.", "starterOwners", Font.PLAIN, 12,
            theme.textFaint)));
        panel.add(Box.createVerticalStrut(12));

        ButtonGroup group = new ButtonGroup();
        java.util.List<JRadioButton> tools = new ArrayList<>();
        for (Starters.Tool tool : Starters.Tool.values()) {
            // Only the first button starts selected, since tools is empty only on the first pass.
            JRadioButton button = new JRadioButton(tool.title(), tools.isEmpty());
            button.setName("starter:" + tool.name());
            button.setFont(Theme.font(Font.BOLD, 13.5f));
            button.setForeground(theme.text);
            ChoiceRing.on(button, theme, ChoiceRing.accent(theme));
            button.getAccessibleContext().setAccessibleName(tool.title());
            button.getAccessibleContext().setAccessibleDescription(tool.about());
            group.add(button);
            tools.add(button);
            panel.add(left(button));

            // The description is also shown as a label under the button.
            JLabel about = text(tool.about(), "starterAbout:" + tool.name(), Font.PLAIN, 12, theme.textDim);
            // The 33px left inset indents each description under its button.
            about.setBorder(BorderFactory.createEmptyBorder(0, 33, 8, 0));
            about.setLabelFor(button);
            panel.add(left(about));
        }

        panel.add(Box.createVerticalStrut(4));
        JTextField folder = new JTextField(28);
        folder.setName("starterFolder");
        JLabel folderLabel = new JLabel("Folder:");
        folderLabel.setName("starterFolderLabel");
        folderLabel.setLabelFor(folder);
        folder.getAccessibleContext().setAccessibleName("Folder:");
        JButton browse = new JButton("Browse…");
        browse.setName("starterBrowse");
        browse.addActionListener(event -> {
            // The chooser opens in the typed folder, stripped of outer spaces, only when folderOk
            // accepts that text; otherwise it gets null as its start.
            JFileChooser chooser = DarkStyle.chooser(
                Starters.folderOk(folder.getText()) ? new File(folder.getText().strip()) : null, theme);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                // Only an approved choice overwrites the field, and it writes the absolute path.
                folder.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.setName("starterFolderRow");
        row.add(folderLabel, BorderLayout.WEST);
        row.add(folder, BorderLayout.CENTER);
        row.add(browse, BorderLayout.EAST);
        panel.add(left(row));
        return new Form(panel, java.util.List.copyOf(tools), folder);
    }

    /** Shows the dialog; returns the choice, or {@code null} if cancelled. */
    static Choice ask(Component parent, Theme theme) {
        Form form = form(theme);
        // After a rejected folder the same form is shown again, so the chosen tool and the typed
        // text stay as entered; Cancel or closing the dialog ends the loop and returns null.
        while (Ask.showConfirmDialog(parent, form.panel, "Starter scripts",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            if (Starters.folderOk(form.folder.getText())) {
                // The folder is returned with its leading and trailing whitespace stripped.
                return new Choice(form.tool(), form.folder.getText().strip());
            }
            Ask.showMessageDialog(parent, "The working folder must be a full path.", "Starter scripts",
                JOptionPane.WARNING_MESSAGE);
        }
        return null;
    }

    private static JLabel text(String text, String name, int style, float size, Color color) {
        // The text is wrapped in HTML inside a 360px-wide div so the label breaks into lines; the
        // accessible name keeps the plain text without the markup.
        JLabel label = new JLabel("<html><div style='width:360px'>" + escape(text) + "</div></html>");
        label.setName(name);
        label.setFont(Theme.font(style, size));
        label.setForeground(color);
        label.getAccessibleContext().setAccessibleName(text);
        return label;
    }

    private static <T extends JComponent> T left(T component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    private static String escape(String text) {
        // The & is replaced first so the ampersands added for &lt; and &gt; are not escaped again;
        // "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The panel plus the widgets inside. */
    static final class Form {
        final JPanel panel;
        final java.util.List<JRadioButton> tools;
        final JTextField folder;

        Form(JPanel panel, java.util.List<JRadioButton> tools, JTextField folder) {
            this.panel = panel;
            this.tools = tools;
            this.folder = folder;
        }

        /**
         * Returns the tool at the index of the selected button, falling back to the first tool if
         * none is selected.
         */
        Starters.Tool tool() {
            for (int i = 0; i < tools.size(); i++) {
                if (tools.get(i).isSelected()) {
                    return Starters.Tool.values()[i];
                }
            }
            return Starters.Tool.values()[0];
        }
    }
}
