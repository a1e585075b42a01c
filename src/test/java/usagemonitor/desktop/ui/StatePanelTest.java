package usagemonitor.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

import usagemonitor.core.Dismissals;
import usagemonitor.core.MeterPrefs;
import usagemonitor.core.SessionOrder;
import usagemonitor.core.WorkSplit;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.ui.look.Motion;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.DemoData;
import usagemonitor.desktop.view.DisplayState;

/** The status pages as MainWindow builds them, in headless mode. */
class StatePanelTest {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final long NOW = 1_800_000_000_000L;
	private final List<String> calls = new ArrayList<>();
	/**
	 * Records each call's name, plus its first argument when that is a String. It answers with
	 * fixed values for the methods a page reads while it is built.
	 */
	private final StatePanel.Actions actions = (StatePanel.Actions) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {StatePanel.Actions.class}, (p, m, args) -> {
				calls.add(m.getName() + (args != null && args[0] instanceof String s ? " " + s : ""));
				return switch (m.getName()) {
					case "apiTiles" -> List.of();
					case "dismissed" -> Dismissals.NONE;
					case "outageBanner" -> "Claude reports an outage";
					case "meters" -> MeterPrefs.DEFAULT;
					case "meterKey" -> ((AccountView) args[0]).alias;
					// order() with no arguments answers NONE; order(x) returns null.
					case "order" -> args == null ? SessionOrder.NONE : null;
					case "expanded" -> false;
					case "workWindow" -> WorkSplit.Window.FIVE_HOUR;
					// Void methods and anything else get null.
					default -> null;
				};
			});

	private StatePanel page(DisplayState state, Theme theme, String name) {
		// Motion.STILL keeps the page from animating; it is laid out at 900 wide.
		StatePanel page = new StatePanel(state, actions, theme, Motion.STILL, name);
		MainWindow.settle(page, 900);
		return page;
	}

	/**
	 * Depth first: a component's own name is checked before its children, and the first match
	 * wins. Returns null when nothing matches.
	 */
	static Component find(Container in, String name) {
		for (Component c : in.getComponents()) {
			Component hit = name.equals(c.getName()) ? c : c instanceof Container box ? find(box, name) : null;
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	@Test
	void overviewShowsBothAccountsInBothLooks() {
		DisplayState demo = DisplayState.demo(NOW);
		StatePanel neon = page(demo, Theme.NEON, "Overview");
		assertEquals(DemoData.BANNER, ((JLabel) find(neon, "demoBanner")).getText());
		assertEquals("Claude reports an outage", ((JLabel) find(neon, "outageBanner")).getText());
		for (String id : List.of("account:demo-a", "account:demo-b")) {
			Container card = (Container) find(neon, id);
			assertNotNull(find(card, "bigRing"), id);
			assertNotNull(find(card, "countdown"), id);
		}
		assertNotNull(find(neon, "focus"));
		((AbstractButton) find(neon, "projOpen")).doClick();
		assertTrue(calls.contains("openPage account:demo-a/projected:5h"), calls::toString);

		StatePanel classic = page(demo, Theme.CLASSIC, "Overview");
		// The classic header starts with the account alias followed by " · ".
		assertTrue(((JLabel) find(classic, "accountHeader")).getText().startsWith("Demo A · "));
		assertNotNull(find(classic, "session"));
		assertNotNull(find(classic, "account:demo-b"));
	}

	@Test
	void sessionsAccountAndProjectionPages() {
		DisplayState demo = DisplayState.demo(NOW);
		assertNotNull(find(page(demo, Theme.NEON, "Sessions"), "sessionTable"));
		StatePanel account = page(demo, Theme.NEON, "account:demo-b");
		assertEquals("DEMO B", ((JLabel) find(account, "kicker")).getText());
		((AbstractButton) find(account, "back")).doClick();
		StatePanel projected = page(demo, Theme.NEON, "account:demo-a/projected:7d");
		assertNotNull(find(projected, "projectionPage"));
		assertEquals(List.of("openPage Overview"), calls.stream().filter(c -> c.startsWith("openPage")).toList());
	}

	@Test
	void accountActionsReachTheApp() {
		AccountView a = DemoData.views(NOW).get(0);
		// One hidden account, so an unhide control is shown.
		DisplayState state = DisplayState.real(List.of(a), List.of(new DisplayState.Hidden("x", "Hid")), NOW);
		StatePanel page = page(state, Theme.NEON, "Overview");
		// Clicks every menu item in order; two items lead to addToCalendar, so it appears twice
		// below.
		for (Component item : ((AbstractButton) find(page, "accountMenu")).getComponentPopupMenu().getComponents()) {
			((JMenuItem) item).doClick();
		}
		((AbstractButton) find(page, "unhide")).doClick();
		List<String> acts = List.of("accountDetails", "rename", "addToCalendar", "setup", "hide", "unhide");
		assertEquals(List.of("accountDetails", "rename", "addToCalendar", "addToCalendar", "setup", "hide",
				"unhide"), calls.stream().filter(acts::contains).toList());
	}

	@Test
	void sameStateKeepsThePageAndAChangeShows() {
		DisplayState state = DisplayState.demo(NOW);
		// Two builds from the same state count as the same page in both looks; an hour later they
		// do not.
		assertTrue(SamePage.same(page(state, Theme.NEON, "Overview"), page(state, Theme.NEON, "Overview")));
		assertTrue(SamePage.same(page(state, Theme.CLASSIC, "Overview"), page(state, Theme.CLASSIC, "Overview")));
		assertFalse(SamePage.same(page(state, Theme.NEON, "Overview"),
				page(DisplayState.demo(NOW + 3_600_000L), Theme.NEON, "Overview")));
	}
}
