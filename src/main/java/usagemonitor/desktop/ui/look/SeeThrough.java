package usagemonitor.desktop.ui.look;

import java.awt.Component;
import java.awt.Container;
import java.awt.RenderingHints;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * Switches a component tree to plain grey-scale anti-aliased text, including
 * components added to it later.
 */
public final class SeeThrough {
  /**
   * Passes the same text setting on to components added after the first pass.
   * One instance, shared by every container.
   */
  private static final ContainerListener LATER = new ContainerListener() {
    @Override
    public void componentAdded(ContainerEvent e) {
      // A new child gets the whole treatment, and so does its own subtree.
      greyText(e.getChild());
    }

    @Override
    public void componentRemoved(ContainerEvent e) {
    }
  };

  private SeeThrough() {
  }

  /**
   * Anti-aliased text everywhere in the tree. Sets the client property on each
   * component, and registers {@link #LATER} on each container so that late
   * arrivals get it too.
   */
  public static void greyText(Component c) {
    // Set as a client property, the setting stays on the component rather than on one Graphics.
    if (c instanceof JComponent jc) {
      jc.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    if (c instanceof Container ct) {
      // Skipping an existing LATER keeps repeated calls from stacking listeners. This relies on
      // LATER being one shared instance.
      if (!Arrays.asList(ct.getContainerListeners()).contains(LATER)) {
        ct.addContainerListener(LATER);
      }
      for (Component k : ct.getComponents()) {
        greyText(k);
      }
    }
  }
}
