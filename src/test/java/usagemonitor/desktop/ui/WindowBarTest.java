package usagemonitor.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.DisplayState;

/** Neon's own title bar, in headless mode. */
class WindowBarTest {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private final List<String> calls = new ArrayList<>();
	/**
	 * Tracks the toggles, so maximized() reports what toggleMaximize last set.
	 */
	private boolean filled;

	private final WindowBar.Controls controls = new WindowBar.Controls() {
		public void minimize() {
			calls.add("minimize");
		}

		public void toggleMaximize() {
			filled = !filled;
			calls.add("toggleMaximize");
		}

		public boolean maximized() {
			return filled;
		}

		public void close() {
			calls.add("close");
		}

		public void moveBy(int dx, int dy) {
			calls.add("moveBy " + dx + " " + dy);
		}
	};

	private static MouseEvent mouse(WindowBar bar, int id, int x, int y) {
		// Screen coordinates are the bar's plus 100. The drag from (300,10) to (330,25) must come
		// out as moveBy 30 15.
		return new MouseEvent(bar, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 100 + x, 100 + y, 1, false,
				MouseEvent.BUTTON1);
	}

	@Test
	void barMinimizesMaximizesRestoresClosesAndDrags() {
		WindowBar bar = new WindowBar(Theme.NEON, controls);
		AbstractButton maximize = (AbstractButton) StatePanelTest.find(bar, "maximize");
		((AbstractButton) StatePanelTest.find(bar, "minimize")).doClick();
		maximize.doClick();
		// The button's accessible name follows the maximized state.
		assertEquals("Restore", maximize.getAccessibleContext().getAccessibleName());
		maximize.doClick();
		assertEquals("Maximize", maximize.getAccessibleContext().getAccessibleName());
		bar.dispatchEvent(mouse(bar, MouseEvent.MOUSE_PRESSED, 300, 10));
		bar.dispatchEvent(mouse(bar, MouseEvent.MOUSE_DRAGGED, 330, 25));
		((AbstractButton) StatePanelTest.find(bar, "close")).doClick();
		assertEquals(List.of("minimize", "toggleMaximize", "toggleMaximize", "moveBy 30 15", "close"), calls);
		bar.show(DisplayState.demo(1_800_000_000_000L));
		// Demo state puts DEMO in front of the title.
		assertEquals("DEMO - Stintmon", ((JLabel) StatePanelTest.find(bar, "windowTitle")).getText());
	}

	@Test
	void anEdgeDragResizesButNeverBelowTheSmallestSize() {
		Rectangle start = new Rectangle(100, 100, 800, 600);
		Dimension least = new Dimension(720, 480);
		// Left and top: the right and bottom edges stay put.
		assertEquals(new Rectangle(150, 80, 750, 620), WindowBar.resized(start, 1 | 4, 50, -20, least));
		// Right and bottom by -300 would give 500 by 300; clamped to 720 by 480, with the origin
		// unchanged.
		assertEquals(new Rectangle(100, 100, 720, 480), WindowBar.resized(start, 2 | 8, -300, -300, least));
		// Left by 200 would leave width 600. It is clamped to 720 and x becomes 180, so the right
		// edge stays at 900.
		assertEquals(new Rectangle(180, 100, 720, 600), WindowBar.resized(start, 1, 200, 0, least));
	}
}
