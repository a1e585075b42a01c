package usagemonitor.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import usagemonitor.core.WorkSplit;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.DisplayState;

/** The "Where the tokens went" card, in headless mode. */
class WorkPanelTest {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private final List<String> calls = new ArrayList<>();
	private final StatePanel.Actions actions = (StatePanel.Actions) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {StatePanel.Actions.class}, (p, m, args) -> {
				// Records the name and first argument of every call and answers null to all of
				// them.
				calls.add(m.getName() + (args == null ? "" : " " + args[0]));
				return null;
			});

	/**
	 * Collects every match in child order but does not look inside a match.
	 */
	private static void collect(Container in, String name, List<Component> out) {
		for (Component c : in.getComponents()) {
			if (name.equals(c.getName())) {
				out.add(c);
			} else if (c instanceof Container box) {
				collect(box, name, out);
			}
		}
	}

	private static List<Component> named(Container in, String name) {
		List<Component> out = new ArrayList<>();
		collect(in, name, out);
		return out;
	}

	@Test
	void showsTheSplitForTheChosenWindowAndSwitches() {
		List<AccountView> accounts = DisplayState.demo(1_800_000_000_000L).accounts;
		Container card = WorkPanel.of(Theme.NEON, accounts, WorkSplit.Window.WEEK, actions);
		// With two accounts an "All accounts" line comes first; every line gives the split for the
		// chosen window.
		assertEquals(List.of(
				"All accounts, Week: Building code 23%, Reading and research 46%, Planning and talk 23%, Other 8%",
				"Demo A, Week: Reading and research 60%, Planning and talk 30%, Other 10%",
				"Demo B, Week: Building code 100%"),
				named(card, "workLine").stream().map(c -> c.getAccessibleContext().getAccessibleName()).toList());
		List<Component> windows = named(card, "workWindow");
		// Three window buttons, and WEEK, the chosen one, is the middle.
		assertEquals(List.of(false, true, false), windows.stream().map(c -> ((AbstractButton) c).isSelected()).toList());
		((AbstractButton) windows.get(2)).doClick();
		((AbstractButton) windows.get(1)).doClick();
		((AbstractButton) named(card, "workHelp").get(0)).doClick();
		// Clicking the third button asks for TODAY. Clicking WEEK again, already chosen, makes no
		// call.
		assertEquals(List.of("setWorkWindow TODAY", "workHelp"), calls);
		// One account: no "All accounts" line.
		assertEquals(List.of("Demo B"), WorkPanel.lines(accounts.subList(1, 2), WorkSplit.Window.TODAY).stream()
				.map(WorkPanel.Line::name).toList());
	}
}
