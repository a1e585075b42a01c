package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

import usagemonitor.desktop.view.DisplayState;

/**
 * Holds back a display state while the screen is out of view and
 * hands it over once it is back in view.
 */
final class ScreenWork
{
	/** The state held back while out of view. */
	private DisplayState waiting;

	/** In view means showing and not iconified. */
	static boolean inView(final boolean showing, final int state)
	{
		// Only the ICONIFIED bit counts: a maximized window can be
		// iconified as well.
		return showing && (state & Frame.ICONIFIED) == 0;
	}

	static boolean inView(final Component c)
	{
		final var owner = SwingUtilities.getWindowAncestor(c);
		// A component with no Frame ancestor counts as in view whenever it is showing.
		return c.isShowing() && (!(owner instanceof Frame f)
				|| inView(true, f.getExtendedState()));
	}

	/**
	 * Passes the offered state straight back when visible; otherwise
	 * keeps it for {@link #back()}.
	 *
	 * @param offered  the offered state
	 * @param visible  whether the screen is in view
	 * @return the state to apply now, or {@code null} if it was kept
	 */
	DisplayState offer(final DisplayState offered, final boolean visible)
	{
		if (visible)
		{
			// Clearing this keeps an older held state from being handed back later over the one
			// applied now.
			waiting = null;
			return offered;
		}
		// Only the latest state is held. A newer offer while out of view replaces it.
		waiting = offered;
		return null;
	}

	/**
	 * Hands over the kept state and forgets it.
	 * @return the kept state, or {@code null} if none was kept
	 */
	DisplayState back()
	{
		final var pending = waiting;
		// The state is handed over once, and a second call returns null.
		waiting = null;
		return pending;
	}
}
