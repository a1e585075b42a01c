package usagemonitor.desktop.ui.look;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * The label UI of the app: a label a little narrower than its text (as
 * rounding at a fractional display scale leaves it) shows its text whole
 * from the start, clipped at its edge, never shortened to "...".
 */
public final class FitLabelUI extends BasicLabelUI {

    private static final FitLabelUI UI = new FitLabelUI();

    /** Makes every label built from now on use this UI. */
    public static void install() {
        UIManager.put("LabelUI", FitLabelUI.class.getName());
        UIManager.put(FitLabelUI.class.getName(), FitLabelUI.class);
    }

    /** Called by Swing for each label. */
    public static ComponentUI createUI(final JComponent c) {
        return UI;
    }

    @Override
    protected String layoutCL(final JLabel label, final FontMetrics fm, final String text, final Icon icon,
                              final Rectangle viewR, final Rectangle iconR, final Rectangle textR) {
        final String shown = super.layoutCL(label, fm, text, icon, viewR, iconR, textR);
        if (text == null || text.equals(shown)) {
            return shown;
        }
        // Laid out again with room for all of it, then moved back to the start of the view
        iconR.setBounds(0, 0, 0, 0);
        textR.setBounds(0, 0, 0, 0);
        final String all = super.layoutCL(label, fm, text, icon,
                new Rectangle(viewR.x, viewR.y, Short.MAX_VALUE, viewR.height), iconR, textR);
        final Rectangle block = icon == null ? new Rectangle(textR) : textR.union(iconR);
        iconR.translate(viewR.x - block.x, 0);
        textR.translate(viewR.x - block.x, 0);
        return all;
    }
}
