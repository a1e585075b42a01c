package usagemonitor.desktop.ui;

import javax.swing.JComponent;

/**
 * Turns off Swing's HTML rendering on a component, so text such as a device named
 * {@code <b>Mine</b>} shows as typed.
 */
final class PlainText {

    /** The client property Swing reads to decide whether HTML renders. */
    static final String KEY = "html.disable";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PlainText() {}

    /** Returns the component for chaining; only ever turns HTML off. */
    static <T extends JComponent> T of(T component) {
        // Only TRUE is ever set, so calling this again on the same component changes nothing.
        component.putClientProperty(KEY, Boolean.TRUE);
        return component;
    }
}
