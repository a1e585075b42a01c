package usagemonitor.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.plaf.UIResource;

import org.junit.jupiter.api.Test;

import usagemonitor.core.Appearance;
import usagemonitor.desktop.ui.look.DarkStyle;
import usagemonitor.desktop.ui.look.DropList;
import usagemonitor.desktop.ui.look.Gauge;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.WrapLabel;

/** The look's jobs through the panels and dialogs that use it; no window is opened. */
class LookJobsTest {

    /**
     * Depth first, the component itself included. Matches are added to out, which is returned so
     * calls can be chained.
     */
    static <T> List<T> all(Component c, Class<T> kind, List<T> out) {
        if (kind.isInstance(c)) out.add(kind.cast(c));
        if (c instanceof Container box) for (Component k : box.getComponents()) all(k, kind, out);
        return out;
    }

    /**
     * Throws NoSuchElementException when no component has that name, so a renamed control fails
     * loudly.
     */
    static Component named(Component c, String name) {
        return all(c, JComponent.class, new ArrayList<>()).stream()
                .filter(k -> name.equals(k.getName())).findFirst().orElseThrow();
    }

    @Test
    void aQuestionIsDressedInTheAppsLookAndARootPaneOnlyOnce() {
        JOptionPane pane = Ask.styled(new JOptionPane("Delete all?", JOptionPane.QUESTION_MESSAGE,
                JOptionPane.YES_NO_OPTION));
        Theme theme = Ask.theme();
        assertEquals(theme.backgroundTop, pane.getBackground());
        List<JButton> buttons = all(pane, JButton.class, new ArrayList<>());
        assertEquals(2, buttons.size());
        // A border that is not a UIResource was set by the app, so a later look-and-feel update
        // will not replace it.
        buttons.forEach(b -> assertFalse(b.getBorder() instanceof UIResource));

        JRootPane root = DarkStyle.apply(new JRootPane(), theme);
        // apply() stamps the root pane with this property; the stamp is what stops a second
        // restyle.
        assertEquals(Boolean.TRUE, root.getClientProperty("darkStyle.done"));
        assertEquals(theme.backgroundTop, root.getContentPane().getBackground());
        // The main window stamps its root pane itself: it is not restyled
        JRootPane stamped = new JRootPane();
        // A pane already stamped is returned untouched, which keeps the main window's own styling.
        stamped.putClientProperty("darkStyle.done", Boolean.TRUE);
        Color own = stamped.getContentPane().getBackground();
        assertEquals(own, DarkStyle.apply(stamped, theme).getContentPane().getBackground());
    }

    @Test
    void settingsReflowFromWideToNarrowWithoutClipping() {
        SettingsPanel panel = new SettingsPanel(Theme.NEON, Appearance.DEFAULT, a -> { }, null, () -> { }, false);
        panel.addAppLock(false, 5, on -> true, minutes -> { });
        Component detail = named(panel, "appLockDetail");
        // Laid out wide first and then narrow on the same components, so the check is a reflow and
        // not a fresh build.
        MainWindow.settle(panel, 1000);
        int wide = detail.getHeight();
        MainWindow.settle(panel, 480);
        assertInstanceOf(WrapLabel.class, detail);
        assertTrue(detail.getHeight() > wide);
        // Height equal to preferred height means no wrapped line is cut off. The next check does
        // the same for the right edge.
        assertEquals(detail.getPreferredSize().height, detail.getHeight());
        assertTrue(detail.getParent().getWidth() >= detail.getX() + detail.getWidth());
        DropList minutes = (DropList) named(panel, "appLockMinutes");
        // The minutes passed as 5 show as the item "5 minutes".
        assertEquals("5 minutes", minutes.getSelectedItem());
    }

    @Test
    void aKeptPageTakesTheDrawnValuesOfItsRebuiltTwin() {
        GlassCard keep = new GlassCard(Theme.NEON, null, 16).accent(Color.RED);
        keep.add(new Gauge(Theme.NEON, 40, "session", 100));
        GlassCard page = new GlassCard(Theme.NEON, null, 16).accent(Color.BLUE);
        page.add(new Gauge(Theme.NEON, 80, "session", 100).stale(true));
        // take() moves the drawn values into keep's existing components: accent, number and stale
        // all come from page.
        SamePage.take(keep, page);
        Gauge kept = (Gauge) keep.getComponent(0);
        assertEquals(Color.BLUE, keep.accent());
        assertEquals("80", kept.number());
        assertTrue(kept.isStale());
    }
}
