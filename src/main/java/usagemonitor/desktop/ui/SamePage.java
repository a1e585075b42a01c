package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.Objects;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import usagemonitor.desktop.ui.look.Drawn;

/**
 * Decides whether a rebuilt component tree matches the one on
 * screen, and lets the shown tree take the drawn state of the
 * rebuilt one.
 *
 * <p>The client property {@value #GOES_BY} is part of the
 * comparison.</p>
 */
final class SamePage
{
	// Client property key compared between the two trees.
	static final String GOES_BY = "usagemonitor.goesBy";

	private SamePage()
	{
	}

	static boolean same(final Component keep, final Component page)
	{
		// The cheap checks run first. Bounds are compared too, so equal content laid out at
		// another size counts as different.
		if (keep.getClass() != page.getClass() || keep.isVisible() != page.isVisible()
				|| keep.isEnabled() != page.isEnabled()
				|| !keep.getBounds().equals(page.getBounds())
				|| !Objects.equals(keep.getName(), page.getName())
				|| !Objects.equals(keep.getForeground(), page.getForeground())
				|| !Objects.equals(keep.getBackground(), page.getBackground()))
			return false;
		// A Countdown decides on its own. Its words and children are not compared here.
		if (keep instanceof Countdown count)
			return count.same((Countdown) page);
		// The cast holds because the classes were found equal above.
		if (keep instanceof JComponent jc
				&& !words(jc, (JComponent) page))
			return false;
		if (keep instanceof Container cont)
		{
			final var here = cont.getComponents();
			final var there = ((Container) page).getComponents();
			// Differing child counts return false before any index is read.
			if (here.length != there.length)
				return false;
			for (int i = 0; i < here.length; i++)
				if (!same(here[i], there[i]))
					return false;
		}
		return true;
	}

	/** Copies drawn state from {@code page} into {@code keep}, child
	 * by child, repainting each {@link Drawn}. */
	static void take(final Component keep, final Component page)
	{
		if (keep instanceof Drawn drawn)
		{
			drawn.take((Drawn) page);
			keep.repaint();
		}
		if (keep instanceof Container cont)
		{
			final var here = cont.getComponents();
			for (int i = 0; i < here.length; i++)
				take(here[i], ((Container) page).getComponent(i));
		}
	}

	/** Compares client properties, text, tooltip, selection and the
	 * accessible name and description. */
	private static boolean words(final JComponent keep,
	                             final JComponent page)
	{
		if (!Objects.equals(keep.getClientProperty("usagemonitor.keepFocus"),
				page.getClientProperty("usagemonitor.keepFocus"))
				|| !Objects.equals(keep.getClientProperty(GOES_BY),
				page.getClientProperty(GOES_BY))
				|| !Objects.equals(text(keep), text(page))
				|| !Objects.equals(keep.getToolTipText(), page.getToolTipText()))
			return false;
		if (keep instanceof AbstractButton b
				&& b.isSelected() != ((AbstractButton) page).isSelected())
			return false;
		final var ka = keep.getAccessibleContext();
		final var pa = page.getAccessibleContext();
		// A Drawn that says what it draws needs no matching
		// accessible name.
		final boolean saysWhatItDraws =
				keep instanceof Drawn known && known.saysWhatItDraws();
		// When either context is null, the two match only if both are null.
		return ka != null && pa != null
				? (saysWhatItDraws
					|| Objects.equals(ka.getAccessibleName(), pa.getAccessibleName()))
					&& Objects.equals(ka.getAccessibleDescription(),
					pa.getAccessibleDescription())
				: ka == pa;
	}

	private static String text(final JComponent component)
	{
		return component instanceof JLabel l
				? l.getText()
				: component instanceof AbstractButton b
				? b.getText()
				: component instanceof JTextComponent t ? t.getText() : null;
	}
}
