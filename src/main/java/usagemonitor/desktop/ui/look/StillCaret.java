package usagemonitor.desktop.ui.look;

import java.awt.Rectangle;

import javax.swing.text.DefaultCaret;

/**
 * A caret that leaves the view alone.
 *
 * The default scrolls the field to keep the caret visible; this one never does.
 */
public final class StillCaret extends DefaultCaret
{
    private static final long serialVersionUID = 1L;

    public StillCaret ()
    {
        // The caret keeps its position when the document is changed from code.
        setUpdatePolicy (NEVER_UPDATE);
    }

    /**
     * Left empty, so nothing asks the view to scroll to the caret.
     */
    @Override
    protected void adjustVisibility (Rectangle rectangle)
    {
    }
}
