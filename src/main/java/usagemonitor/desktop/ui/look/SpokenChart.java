package usagemonitor.desktop.ui.look;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;

/**
 * Base for the drawn charts.
 *
 * Each draws its own pixels, so it gives a screen reader a name and a description
 * of what it shows instead.
 */
public abstract class SpokenChart extends JComponent implements Accessible, Drawn
{
    private static final long serialVersionUID = 1L;

    /**
     * Can be called again whenever the chart's content changes; it replaces the name and
     * description.
     */
    public final void spoken (String name, String description)
    {
        getAccessibleContext ().setAccessibleName (name);
        getAccessibleContext ().setAccessibleDescription (description);
    }

    @Override
    public AccessibleContext getAccessibleContext ()
    {
        // Created on first use and kept in JComponent's field, so spoken() and the screen reader
        // work on the same context.
        if (accessibleContext == null)
        {
            accessibleContext = new AccessibleJComponent ()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public AccessibleRole getAccessibleRole ()
                {
                    // Reported as an icon, a picture without a control role.
                    return AccessibleRole.ICON;
                }
            };
        }
        return accessibleContext;
    }
}
