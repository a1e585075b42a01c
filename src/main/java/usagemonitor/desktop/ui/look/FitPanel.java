package usagemonitor.desktop.ui.look;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/** A transparent panel that may grow wide but never taller than it prefers. */
public class FitPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public FitPanel(final LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }
}
