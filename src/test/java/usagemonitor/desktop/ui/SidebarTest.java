package usagemonitor.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import usagemonitor.desktop.ui.look.Theme;

/** The sidebar as MainWindow builds it, in headless mode. */
class SidebarTest {
	static {
		// Set before any AWT class loads, so no window system is needed.
		System.setProperty("java.awt.headless", "true");
	}

	private final List<String> runs = new ArrayList<>();

	private Runnable run(String name) {
		return () -> runs.add(name);
	}

	/**
	 * Returns null rather than failing, so tests can check that an entry was left out.
	 */
	private static AbstractButton entry(Sidebar side, String name) {
		for (Component c : side.getComponents()) {
			if (name.equals(c.getName())) {
				return (AbstractButton) c;
			}
		}
		return null;
	}

	private List<String> selected(Sidebar side) {
		List<String> on = new ArrayList<>();
		for (Component c : side.getComponents()) {
			// Only page entries count; phoneLink and other buttons are ignored.
			if (c instanceof AbstractButton b && b.isSelected() && c.getName().startsWith("page:")) {
				on.add(c.getName());
			}
		}
		return on;
	}

	@Test
	void switchesPagesAndMarksTheOneShown() {
		// Passing null for Sessions and History leaves those pages out of the sidebar.
		Sidebar side = new Sidebar(Theme.CLASSIC, on -> runs.add("demo " + on), run("Overview"), null, null,
				run("Scripts"), run("Notifications"), run("help"), run("Settings"), run("about"));
		assertEquals(List.of("page:Overview"), selected(side));
		assertNull(entry(side, "page:Sessions"), "a page without an action is left out");
		entry(side, "page:Scripts").doClick();
		// The phone link runs the runnable given as help, which is why "help" follows "Scripts"
		// below.
		entry(side, "phoneLink").doClick();
		// Switching the demo on passes true to the first callback.
		side.demo().doClick();
		assertEquals(List.of("Scripts", "help", "demo true"), runs);
		side.select("Scripts");
		assertEquals(List.of("page:Scripts"), selected(side));
		// A name that matches no page entry clears every mark.
		side.select("Phone link");
		assertEquals(List.of(), selected(side));
	}

	@Test
	void fivePlacesLeaveNotificationsAboutAndDemoToSettings() {
		// With Sessions and History present, Notifications, About and the demo switch leave the
		// sidebar.
		Sidebar side = new Sidebar(Theme.NEON, on -> { }, run("Overview"), run("Sessions"), run("History"),
				null, run("Notifications"), run("help"), run("Settings"), run("about"));
		assertTrue(entry(side, "page:History") != null && entry(side, "phoneLink") != null);
		assertNull(entry(side, "page:Notifications"));
		assertNull(entry(side, "about"));
		// The demo button still exists but is not placed in the sidebar.
		assertFalse(side.isAncestorOf(side.demo()));
	}
}
