package usagemonitor.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;

import org.junit.jupiter.api.Test;

import usagemonitor.core.SessionOrder;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.DisplayState;

/** The Sessions table of the demo's two accounts, in headless mode. */
class SessionTableTest {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final long NOW = 1_800_000_000_000L;
	private SessionOrder order = SessionOrder.NONE;
	private final List<String> details = new ArrayList<>();
	private final StatePanel.Actions actions = (StatePanel.Actions) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {StatePanel.Actions.class}, (p, m, args) -> {
				if (m.getName().equals("order") && args != null) {
					order = (SessionOrder) args[0];
				} else if (m.getName().equals("sessionDetails")) {
					details.add(((SessionView) args[1]).label);
				}
				return m.getName().equals("order") && args == null ? order : null;
			});

	private List<SessionTable.NeonRow> rows(long at, int width) {
		JComponent table = SessionTable.of(Theme.NEON, DisplayState.demo(at), actions);
		MainWindow.settle(table, width);
		List<SessionTable.NeonRow> rows = new ArrayList<>();
		for (Component c : table.getComponents()) {
			if (c instanceof SessionTable.NeonRow row) {
				rows.add(row);
			}
		}
		return rows;
	}

	private List<String> labels(long at) {
		return rows(at, 900).stream().map(r -> r.session().label).toList();
	}

	private static AbstractButton control(Container row, String name) {
		for (Component c : row.getComponents()) {
			if (name.equals(c.getName())) {
				return (AbstractButton) c;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	void listsBothAccountsAndKeepsMyOrderAfterAMove() {
		List<SessionTable.NeonRow> rows = rows(NOW, 900);
		assertEquals(List.of("demo-api", "demo-website", "demo-notes", "demo-docs"), labels(NOW));
		String first = rows.get(0).getAccessibleContext().getAccessibleName();
		assertTrue(first.startsWith("demo-api, Demo A, needs you, started "), first);
		assertTrue(first.endsWith(", running 4m, 30% of the account's 5-hour use"), first);
		assertTrue(rows.get(3).getAccessibleContext().getAccessibleName().startsWith("demo-docs, Demo B, idle"));

		control(rows.get(1), "moveUp").doClick();
		assertEquals(SessionOrder.Mode.MY_ORDER, order.mode());
		List<String> mine = List.of("demo-website", "demo-api", "demo-notes", "demo-docs");
		assertEquals(mine, labels(NOW));
		// A later reading, with other numbers, keeps the order.
		assertEquals(mine, labels(NOW + 60_000));

		control(rows(NOW, 900).get(3), "pin").doClick();
		assertEquals(List.of("demo-docs", "demo-website", "demo-api", "demo-notes"), labels(NOW));

		rows(NOW, 900).get(2).doClick();
		assertEquals(List.of("demo-api"), details);
	}

	@Test
	void theNeonPanelSaysWhenItsSessionHasLeft() {
		DisplayState state = DisplayState.demo(NOW);
		SessionWindow window = new SessionWindow();
		// Demo A's panel for a session that Demo A doesn't hold.
		window.open(new JInternalFrame(), state.accounts.get(0), state.accounts.get(1).sessions.get(0), NOW,
				Theme.NEON, Color.ORANGE);
		window.update(DisplayState.demo(NOW + 60_000));
		assertTrue(String.join("\n", window.panelShown().layoutFor(SessionPanel.W)).contains("Demo A \u00b7 closed"));
	}

	@Test
	void aNarrowRowGoesOnTwoLines() {
		assertTrue(rows(NOW, 500).get(0).getHeight() > rows(NOW, 900).get(0).getHeight());
	}
}
