/*
 * Keeps keyboard focus in place while a window's contents are rebuilt, and scrolls components
 * reached by tabbing into view. A Place records the focused component's ancestor path, identity
 * string, rank among stops with the same path and its tab-stop index, then finds the matching stop
 * in the changed tree. Every focus request goes through ask.
 */
package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

final class KeepFocus {

	static final String ID = "usagemonitor.keepFocus";

	/**
	 * Pixels added on each side before scrolling, so a 100x20 field asks for 124x44 to be shown.
	 */
	private static final int ROOM = 12;

	static Consumer<Component> ask = Component::requestFocusInWindow;

	private KeepFocus() {
	}

	static void over(Container c, Runnable change) {
		over(c, change, null);
	}

	/**
	 * With focus outside c, the change just runs. Otherwise the old owner is kept if it is still
	 * inside c, else its Place counterpart is used; a non-null tip then overrides that with the
	 * last stop of that name.
	 */
	static void over(Container c, Runnable change, String tip) {
		Component mine = owner(c);
		if (mine == null) {
			change.run();
			return;
		}
		Place at = new Place(c, mine);
		change.run();
		Component back = SwingUtilities.isDescendingFrom(mine, c) ? mine : at.in(c);
		for (Component stop : tip == null ? List.<Component>of() : stops(c)) {
			back = tip.equals(stop.getName()) ? stop : back;
		}
		if (back != null) {
			ask.accept(back);
		}
	}

	/**
	 * Focuses the first tab stop after open runs, but only if focus was already inside the window.
	 */
	static void start(Container window, Runnable open) {
		boolean wasIn = owner(window) != null;
		open.run();
		if (wasIn) {
			stops(window).stream().findFirst().ifPresent(ask);
		}
	}

	/**
	 * Returns an action that restores the current focus place later; with focus outside the window
	 * it does nothing.
	 */
	static Runnable mark(Container window) {
		Component mine = owner(window);
		if (mine == null) {
			return () -> {
			};
		}
		Place at = new Place(window, mine);
		return () -> {
			Component back = at.in(window);
			if (back != null) {
				ask.accept(back);
			}
		};
	}

	static boolean in(Container window) {
		return owner(window) != null;
	}

	/**
	 * The window itself holding focus counts as outside.
	 */
	private static Component owner(Container window) {
		Component on = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		return on != null && on != window && SwingUtilities.isDescendingFrom(on, window) ? on : null;
	}

	static Component same(Container from, Component there, Container whole) {
		return new Place(from, there).in(whole);
	}

	static AWTEventListener follow() {
		return event -> {
			if (!(event instanceof FocusEvent f) || f.getID() != FocusEvent.FOCUS_GAINED || !tab(f.getCause())) {
				return;
			}
			Component it = f.getComponent();
			// A scroll pane's view is swapped for the pane, so the pane itself scrolls into the
			// outer view.
			if (it.getParent() instanceof JViewport view && view.getParent() instanceof JScrollPane) {
				it = view.getParent();
			}
			if (it.getParent() instanceof JComponent box) {
				Rectangle r = it.getBounds();
				r.grow(ROOM, ROOM);
				box.scrollRectToVisible(r);
			}
		};
	}

	private static boolean tab(FocusEvent.Cause cause) {
		return cause == FocusEvent.Cause.TRAVERSAL_FORWARD || cause == FocusEvent.Cause.TRAVERSAL_BACKWARD
				|| cause == FocusEvent.Cause.TRAVERSAL_DOWN || cause == FocusEvent.Cause.TRAVERSAL_UP;
	}

	/**
	 * Class name, then the component name or else its accessible name, then the ID tag if set; a
	 * missing name prints as null.
	 */
	private static String own(Component c) {
		String name = c.getName();
		if (name == null && c instanceof JComponent j && j.getAccessibleContext() != null) {
			name = j.getAccessibleContext().getAccessibleName();
		}
		Object tip = c instanceof JComponent j ? j.getClientProperty(ID) : null;
		return c.getClass().getName() + " " + name + (tip == null ? "" : " " + tip);
	}

	/**
	 * Only ancestors below window that have a name or tag are added, so unnamed wrapper panels
	 * don't affect matching.
	 */
	private static String path(Container window, Component c) {
		StringBuilder out = new StringBuilder(own(c));
		for (Component p = c.getParent(); p != null && p != window; p = p.getParent()) {
			Object tip = p instanceof JComponent j ? j.getClientProperty(ID) : null;
			if (p.getName() != null || tip != null) {
				out.append('\n').append(p.getName()).append(' ').append(tip);
			}
		}
		return out.toString();
	}

	/**
	 * Depth-first in component order. A hidden component hides its whole subtree, the parts inside
	 * a combo box are never listed, and the children of a disabled container are still searched.
	 */
	private static List<Component> stops(Container root) {
		List<Component> out = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (!c.isVisible()) {
				continue;
			}
			if (c.isEnabled() && c.isFocusable() && takes(c)) {
				out.add(c);
			}
			if (c instanceof Container box && !(c instanceof JComboBox)) {
				out.addAll(stops(box));
			}
		}
		return out;
	}

	private static boolean takes(Component c) {
		if (c instanceof JTextComponent text) {
			return text.isEditable();
		}
		if (c instanceof AbstractButton || c instanceof JComboBox || c instanceof JSlider) {
			return true;
		}
		// other components count only when the program itself listens for keys on them
		for (KeyListener l : c.getKeyListeners()) {
			if (!l.getClass().getName().startsWith("javax.swing.")) {
				return true;
			}
		}
		return false;
	}

	private static final class Place {

		private final String path;
		private final int nth;
		private final String own;
		private final int index;

		Place(Container window, Component c) {
			List<Component> stops = stops(window);
			path = path(window, c);
			own = own(c);
			index = stops.indexOf(c);
			int nth = 0;
			for (Component prior : stops.subList(0, Math.max(0, index))) {
				nth += path(window, prior).equals(path) ? 1 : 0;
			}
			this.nth = nth;
		}

		/**
		 * Path matches come first, then identity matches, and the nth is taken, clamped to the
		 * last. If the second of three same-path buttons had focus and two remain, the second
		 * wins; if one remains, that one wins. With no match it falls back to the old index,
		 * clamped, or null when there are no stops.
		 */
		Component in(Container window) {
			List<Component> stops = stops(window);
			List<Component> hit = stops.stream().filter(c -> path(window, c).equals(path)).toList();
			if (hit.isEmpty()) {
				hit = stops.stream().filter(c -> own(c).equals(own)).toList();
			}
			if (!hit.isEmpty()) {
				return hit.get(Math.min(nth, hit.size() - 1));
			}
			return stops.isEmpty() ? null : stops.get(Math.max(0, Math.min(index, stops.size() - 1)));
		}
	}
}
