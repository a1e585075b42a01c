package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.time.ZoneId;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import usagemonitor.core.Light;
import usagemonitor.desktop.platform.FrontWindow;
import usagemonitor.desktop.platform.PcIdle;
import usagemonitor.desktop.scripts.ScriptManager;
import usagemonitor.desktop.ui.look.AppIcon;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.LineIcon;
import usagemonitor.desktop.ui.look.Motion;
import usagemonitor.desktop.ui.look.NeonBackdrop;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.ThinScrollBar;
import usagemonitor.desktop.view.DisplayState;

/** The big window: a sidebar and the current page in full detail. */
final class MainWindow extends JFrame {
	static final Dimension FIRST = new Dimension(TextSize.px(1040), 780);
	/** The smallest window size; a smaller screen lowers it further. */
	static final Dimension SMALLEST = new Dimension(TextSize.px(720), 480);

	private Light shownLight;
	private final StatePanel.Actions actions;
	private final transient Runnable onAbout;
	private final transient Supplier<NotifyPanel> notifyPage;
	private final Page holder = new Page();
	private final Sidebar sidebar;
	private final ScriptsPanel scriptsPage;
	private DisplayState lastState;
	private String onPage = "Overview";
	private final transient Supplier<JComponent> settingsPage;
	private final transient Function<DisplayState, JComponent> historyPage;
	private final boolean fivePlaces;
	private final Theme theme;
	private final transient Motion motion;

	/** Decides which states get painted, given whether the window is in view. */
	private final ScreenWork screen = new ScreenWork();

	MainWindow(StatePanel.Actions actions, Consumer<Boolean> toggleTracking,
			Runnable onShowHelp, Runnable onAbout,
			ScriptManager scriptManager, Supplier<NotifyPanel> notifyPage,
			Supplier<JComponent> settingsPage, boolean exitOnClose, Theme theme,
			Motion motion, BufferedImage backdrop) {
		this(actions, toggleTracking, onShowHelp, onAbout, scriptManager,
				notifyPage, settingsPage, null, exitOnClose, theme, motion, backdrop);
	}

	MainWindow(StatePanel.Actions actions, Consumer<Boolean> toggleTracking,
			Runnable onShowHelp, Runnable onAbout, ScriptManager scriptManager,
			Supplier<NotifyPanel> notifyPage, Supplier<JComponent> settingsPage,
			Function<DisplayState, JComponent> historyPage, boolean exitOnClose, Theme theme,
			Motion motion, BufferedImage sky) {
		super("Stintmon");
		this.historyPage = historyPage;
		this.theme = theme;
		this.motion = motion;
		this.actions = actions;
		this.notifyPage = notifyPage;
		this.settingsPage = settingsPage;
		// Without a Settings page there is no Settings entry, and so no Sessions or History
		// either.
		Runnable openSettings = settingsPage == null ? null : () -> page("Settings");
		setDefaultCloseOperation(exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.HIDE_ON_CLOSE);
		this.onAbout = onAbout;
		// Sessions exists only in the neon theme with a Settings page; that same condition defines
		// fivePlaces, and History additionally needs historyPage.
		Runnable openSessions = theme.neon && openSettings != null ? () -> page("Sessions") : null;
		this.fivePlaces = openSessions != null;
		Runnable openHistory = fivePlaces && historyPage != null ? () -> page("History") : null;
		if (scriptManager == null) {
			this.scriptsPage = null;
			this.sidebar = new Sidebar(theme, toggleTracking, () -> page("Overview"),
					openSessions, openHistory, null,
					() -> page("Notifications"), onShowHelp, openSettings, onAbout);
		} else {
			this.scriptsPage = new ScriptsPanel(scriptManager, theme,
					message -> Ask.showConfirmDialog(this, message, "Stintmon",
							JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION,
					ZoneId.systemDefault());
			this.sidebar = new Sidebar(theme, toggleTracking, () -> page("Overview"), openSessions,
					openHistory, () -> page("Scripts"),
					() -> page("Notifications"), onShowHelp, openSettings, onAbout);
		}
		JScrollPane scroll = pageScroll(holder, theme);
		JComponent content = scroll;
		if (theme.neon) {
			setUndecorated(true);
			WindowBar.Controls controls = controls();
			// bar and rain are final, so both branches assign them.
			this.bar = new WindowBar(theme, controls);
			JPanel frame = new JPanel(new BorderLayout());
			frame.setOpaque(false);
			frame.add(bar, BorderLayout.NORTH);
			frame.add(scroll, BorderLayout.CENTER);
			content = frame;
			NeonBackdrop plate = new NeonBackdrop(theme, motion, new BorderLayout(), sky);
			plate.setName("city");
			plate.setBorder(new WindowBar.Outline(theme));
			WindowBar.resizeFromEdges(plate, this, controls);
			setContentPane(plate);
			// The timer ticks every 1000 / 8 = 125 ms and keeps running; each tick only decides
			// whether to repaint.
			this.rain = motion.moving()
					? new Timer(1000 / RAIN_FPS, event -> {
							if (rainMoves(isShowing(), getExtendedState(), isActive(),
									FrontWindow.ours(), PcIdle.idleMs())) {
								plate.repaint();
							}
						}) : null;
			if (rain != null) {
				rain.start();
			}
		} else {
			this.rain = null;
			this.bar = null;
		}
		getContentPane().setBackground(theme.backgroundBottom);
		getContentPane().add(sideScroll(sidebar, theme), BorderLayout.WEST);
		getContentPane().add(content, BorderLayout.CENTER);
		setPreferredSize(FIRST);
		setMinimumSize(SMALLEST);
		pack();
		// Placed after pack so the platform positions the window at its packed size; keepOnScreen
		// then clamps on open.
		setLocationByPlatform(true);
		keepOnScreen();
		// Marks the root pane as already styled.
		getRootPane().putClientProperty("darkStyle.done", Boolean.TRUE);
	}

	/** The smallest size that still fits on {@code screen}, never past what it can offer. */
	static Dimension smallest(Rectangle screen) {
		// On a 640x400 usable area the minimum becomes 640x400, so the minimum never exceeds the
		// screen.
		return new Dimension(Math.min(SMALLEST.width, screen.width),
				Math.min(SMALLEST.height, screen.height));
	}

	/** {@code window} forced to fit {@code screen}: size clamped, position pulled onto it. */
	static Rectangle inside(Rectangle window, Rectangle screen) {
		Dimension smallest = smallest(screen);
		// Worked example, with a smallest of 720x480, a 1280x720 area at 0,0 and a window 1040x780
		// at 900,100: width 1040, height min(780, 720) = 720, x = min(900, 1280 - 1040) = 240, y =
		// min(100, 720 - 720) = 0.
		int width = Math.max(smallest.width, Math.min(window.width, screen.width));
		int height = Math.max(smallest.height, Math.min(window.height, screen.height));
		int x = Math.max(screen.x, Math.min(window.x, screen.x + screen.width - width));
		int y = Math.max(screen.y, Math.min(window.y, screen.y + screen.height - height));
		return new Rectangle(x, y, width, height);
	}

	/** The usable area of a screen -- inside the taskbar -- in virtual-desktop coordinates. */
	static Rectangle usable(GraphicsConfiguration screen) {
		Rectangle bounds = screen.getBounds();
		Insets taskbar = Toolkit.getDefaultToolkit().getScreenInsets(screen);
		return new Rectangle(bounds.x + taskbar.left, bounds.y + taskbar.top,
				bounds.width - taskbar.left - taskbar.right,
				bounds.height - taskbar.top - taskbar.bottom);
	}

	/**
	 * Keeps the window reachable: never larger than the usable area of the screen it stands on, and
	 * pulled onto that area when first opened. The minimum size follows the screen as well.
	 */
	private void keepOnScreen() {
		final GraphicsConfiguration[] at = {null};
		final Runnable keep = () -> {
			GraphicsConfiguration now = getGraphicsConfiguration();
			// Runs only when the window reaches a different screen; a maximized window is left to
			// the platform.
			if (now == null || now == at[0] || (getExtendedState() & MAXIMIZED_BOTH) != 0) {
				return;
			}
			boolean first = at[0] == null;
			at[0] = now;
			Rectangle work = usable(now);
			// The limit belongs to this screen; stale from the old one it could keep the window
			// larger than this screen allows.
			setMinimumSize(smallest(work));
			Rectangle bounds = getBounds();
			// Position is pulled in on first open only; later moves fix the window only when it is
			// too large for the new screen, and then also pull it onto that screen.
			if (bounds.width > work.width || bounds.height > work.height || (first && !work.contains(bounds))) {
				setBounds(inside(bounds, work));
			}
		};
		addWindowListener(new WindowAdapter() {
			@Override public void windowOpened(WindowEvent event) {
				keep.run();
			}

			@Override public void windowDeiconified(WindowEvent event) {
				backInView();
			}
		});
		// A move can carry the window onto another screen; showing it again paints what was held.
		addComponentListener(new ComponentAdapter() {
			@Override public void componentShown(ComponentEvent event) {
				backInView();
			}

			@Override public void componentMoved(ComponentEvent event) {
				// Moves before the first windowOpened are ignored, so the first check is the one
				// that may also reposition.
				if (at[0] != null) {
					keep.run();
				}
			}
		});
	}

	/** What the frameless bar's controls do to the window. */
	private WindowBar.Controls controls() {
		return new WindowBar.Controls() {
			public void minimize() {
				// OR keeps the other state bits, such as maximized, set.
				setExtendedState(getExtendedState() | ICONIFIED);
			}

			public void toggleMaximize() {
				// A non-null beforeFill means the window is filled; the bounds saved before
				// filling are restored on the next toggle.
				if (beforeFill != null) {
					setBounds(beforeFill);
					beforeFill = null;
				} else {
					beforeFill = getBounds();
					setBounds(usable(getGraphicsConfiguration()));
				}
				// The frameless window is filled by hand rather than maximized; lay it out at the new size.
				validate();
			}

			public boolean maximized() {
				return beforeFill != null;
			}

			// Goes through the window's closing listeners, like the system close button would.
			public void close() {
				dispatchEvent(new WindowEvent(MainWindow.this, WindowEvent.WINDOW_CLOSING));
			}

			public void moveBy(int byX, int byY) {
				setLocation(getX() + byX, getY() + byY);
			}
		};
	}

	private Rectangle beforeFill;

	/** Frame rate of the rain on neon's backdrop. */
	static final int RAIN_FPS = 8;

	/** Past this much user idle time the rain stops moving. */
	static final long RAIN_IDLE_MS = 2L * 60 * 1000;

	private final WindowBar bar;

	/** Repaints the neon backdrop while the rain moves. */
	private final transient Timer rain;

	static boolean rainMoves(boolean showing, int windowState, boolean active) {
		return showing && active && (windowState & ICONIFIED) == 0;
	}

	/** Also needs our window in front and a user recently active; an unknown answer counts as yes. */
	static boolean rainMoves(boolean showing, int windowState, boolean active, Boolean ours, Long idleMs) {
		// A null for ours or idleMs means unknown and does not stop the rain; RAIN_IDLE_MS is 2 *
		// 60 * 1000 = 120000 ms.
		return rainMoves(showing, windowState, active) && !Boolean.FALSE.equals(ours)
				&& (idleMs == null || idleMs < RAIN_IDLE_MS);
	}

	boolean raining() {
		return rain != null && rain.isRunning();
	}

	@Override public void dispose() {
		if (rain != null) {
			rain.stop();
		}
		super.dispose();
	}

	/** Opens Scripts and asks about starting the given scripts; false when there are no scripts. */
	boolean askStart(List<Integer> available) {
		if (scriptsPage == null) {
			return false;
		}
		page("Scripts");
		return scriptsPage.askStart(available);
	}

	/** The scripts changed elsewhere -- reload the Scripts page if it is shown. */
	void scriptsChanged() {
		// scriptsPage is non-null here: the Scripts page can only be opened when a script manager
		// was given.
		if (onPage.equals("Scripts")) {
			scriptsPage.reload();
		}
	}

	/** Shows the latest state; cheap when nothing relevant changed since the on-screen paint. */
	void show(DisplayState state) {
		lastState = state;
		setTitle((state.demo ? "DEMO - " : "") + "Stintmon");
		Light level = state.worstLight();
		// An empty icon list forces the first call to set icons even when the light level matches.
		if (level != shownLight || getIconImages().isEmpty()) {
			shownLight = level;
			// One image per size the platform may ask for: taskbar/dock, alt-tab/window lists, and the
			// large icon views.
			Color color = LightIcon.color(level);
			setIconImages(List.of(AppIcon.image(color, 16), AppIcon.image(color, 32),
					AppIcon.image(color, 48), AppIcon.image(color, 64), AppIcon.image(color, 256)));
		}
		// Only states that need painting now are drawn; the rest are held until the window is back in view.
		DisplayState now = screen.offer(state, ScreenWork.inView(isShowing(), getExtendedState()));
		if (now != null) {
			draw(now);
		}
	}

	/** The window came back: paint the state held while away. */
	private void backInView() {
		DisplayState held = screen.back();
		if (held != null) {
			draw(held);
		}
	}

	private void draw(DisplayState state) {
		if (bar != null) {
			bar.show(state);
		}
		if (statePage(onPage)) {
			holder.renew(new StatePanel(state, actions, theme, motion, onPage), state.atMillis);
		} else if (onPage.equals("Scripts")) {
			scriptsPage.reload();
		} else if (onPage.equals("History")) {
			// The history page may come back as the same component; swap only when it changed.
			JComponent history = historyPage.apply(state);
			if (holder.shown() != history) {
				holder.swap(history);
			}
		}
		sidebar.demo().setSelected(state.demo);
	}

	/** The page currently shown. */
	String onPage() {
		return onPage;
	}

	/** The pages that are a status readout, re-rendered from session state on every painted state. */
	static boolean statePage(String page) {
		return page.equals("Overview") || page.equals("Sessions") || page.startsWith("account:");
	}

	/** Opens a page by name. Pages this window lacks fall back to Overview; a missing Scripts or
	 * Settings page does nothing. */
	void openPage(String name) {
		// Sessions and account pages exist only with five places; History needs five places and a
		// history page.
		if (!fivePlaces && (name.equals("Sessions") || name.startsWith("account:"))) {
			name = "Overview";
		}
		if (name.equals("History") && (historyPage == null || !fivePlaces)) {
			name = "Overview";
		}
		if ((name.equals("Scripts") && scriptsPage == null)
				|| (name.equals("Settings") && settingsPage == null)) {
			// A page this window cannot show leaves the current page and sidebar selection
			// untouched.
			return;
		}
		page(name);
	}

	private void page(String name) {
		// The same page again is swapped in place; another page opens from its top.
		Consumer<JComponent> take = name.equals(onPage) ? holder::swap : holder::open;
		onPage = name;
		// Account pages highlight Overview; with five places, Notifications highlights Settings.
		sidebar.select(name.startsWith("account:") ? "Overview"
				: fivePlaces && name.equals("Notifications") ? "Settings" : name);
		if (name.equals("Scripts")) {
			scriptsPage.opened();
			take.accept(scriptsPage);
		} else if (name.equals("Notifications")) {
			take.accept(notifyPage.get());
		} else if (name.equals("History") && lastState != null) {
			take.accept(historyPage.apply(lastState));
		} else if (name.equals("Settings")) {
			take.accept(fivePlaces ? withMore(settingsPage.get()) : settingsPage.get());
		} else if (lastState != null) {
			take.accept(new StatePanel(lastState, actions, theme, motion, name));
		} else {
			take.accept(null);
		}
	}

	/**
	 * The settings page with a row of extra entries above it: Notifications, About and the demo toggle.
	 */
	private JComponent withMore(JComponent settings) {
		JPanel wrapper = new JPanel(new BorderLayout(0, 10));
		wrapper.setOpaque(false);
		wrapper.setName("settingsWithMore");
		JPanel more = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		more.setOpaque(false);
		more.setBorder(BorderFactory.createEmptyBorder(18, 22, 0, 22));
		JButton notifications = Ghost.style(new JButton("Notifications…",
				new LineIcon(LineIcon.Kind.BELL, 18, theme.accent(0))), theme);
		notifications.setName("openNotifications");
		notifications.addActionListener(event -> page("Notifications"));
		more.add(notifications);
		JButton about = Ghost.style(new JButton("About…",
				new LineIcon(LineIcon.Kind.INFO, 18, theme.accent(0))), theme);
		about.setName("openAbout");
		about.addActionListener(event -> onAbout.run());
		more.add(about);
		more.add(sidebar.demo());
		wrapper.add(more, BorderLayout.NORTH);
		wrapper.add(settings, BorderLayout.CENTER);
		return wrapper;
	}

	/**
	 * The sidebar in a vertical scroll pane, so it stays reachable in a window shorter than it is;
	 * the scroll bar adds to the width only while it is needed.
	 */
	static JComponent sideScroll(Sidebar sidebar, Theme theme) {
		JScrollPane scroll = new JScrollPane(sidebar,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
			private static final long serialVersionUID = 1L;

			@Override public Dimension getPreferredSize() {
				Dimension side = sidebar.getPreferredSize();
				// The bar width is added only while the sidebar is taller than the pane; before
				// the first layout the height is 0 and the bar is not counted.
				return new Dimension(side.width + (scrolls(this) ? getVerticalScrollBar().getPreferredSize().width : 0),
						side.height);
			}
		};
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		// Simple scrolling repaints the view instead of blitting, so the see-through backdrop stays right.
		scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		scroll.getVerticalScrollBar().setOpaque(false);
		ThinScrollBar.apply(scroll.getVerticalScrollBar(), theme);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		// Revalidate when the bar appears or goes, so the preferred width follows it.
		boolean[] shown = {false};
		scroll.addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent event) {
				if (scrolls(scroll) != shown[0]) {
					shown[0] = !shown[0];
					scroll.revalidate();
				}
			}
		});
		return scroll;
	}

	private static boolean scrolls(JScrollPane scroll) {
		// A zero height, before any layout, counts as not scrolling.
		return scroll.getHeight() > 0
				&& scroll.getViewport().getView().getPreferredSize().height > scroll.getHeight();
	}

	/** The root view: one page at a time, swapped in place. */
	static JScrollPane pageScroll(Page page, Theme theme) {
		page.setBackground(theme.backgroundBottom);
		JScrollPane scroll = new JScrollPane(page, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		if (theme.neon) {
			page.setOpaque(false);
			scroll.setOpaque(false);
			scroll.getViewport().setOpaque(false);
			scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE); // see sideScroll
			scroll.getVerticalScrollBar().setOpaque(false);
			ThinScrollBar.apply(scroll.getVerticalScrollBar(), theme);
			scroll.getVerticalScrollBar().setUnitIncrement(16);
		} else {
			scroll.setOpaque(true);
			scroll.setBackground(theme.backgroundBottom);
			scroll.getViewport().setBackground(theme.backgroundBottom);
			scroll.getVerticalScrollBar().setUnitIncrement(16);
			ThinScrollBar.apply(scroll.getVerticalScrollBar(), theme);
			scroll.getVerticalScrollBar().setBackground(theme.backgroundBottom);
		}
		return scroll;
	}

	/** Lays a panel out at the given width: width set first, so the height is the height at that
	 * width, repeated until the size holds (at most five passes). */
	static void settle(JComponent panel, int width) {
		// The loop is capped at five passes, so a layout that never settles still returns.
		for (int pass = 0; pass < 5; pass++) {
			forget(panel);
			int height = panel.getPreferredSize().height;
			// pass > 0 guarantees at least one setSize and layout, even when the panel already has
			// the target size.
			if (pass > 0 && panel.getWidth() == width && panel.getHeight() == height) {
				return;
			}
			panel.setSize(width, height);
			layoutTree(panel);
		}
	}

	/** Drops the cached layout state of every layout in the tree, so sizes are computed afresh. */
	private static void forget(Container box) {
		if (box.getLayout() instanceof LayoutManager2 managed) {
			managed.invalidateLayout(box);
		}
		for (Component child : box.getComponents()) {
			if (child instanceof Container nested) {
				forget(nested);
			}
		}
	}

	/** Lays out a container, then every container nested in it. */
	private static void layoutTree(Container container) {
		// Invalidated first, so doLayout computes with the new size rather than cached values.
		container.invalidate();
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child instanceof Container nested) {
				layoutTree(nested);
			}
		}
	}

	/**
	 * The root view. One page is held at a time; a renewed page of the same shape has its content
	 * taken over in place instead of being swapped.
	 */
	static final class Page extends JPanel implements Scrollable {
		/** Within this much of the last swap a renewed page may be updated in place. */
		private static final long KEEP_MS = 60_000;

		/**
		 * Starting a full window before any time keeps every non-negative atMillis out of the
		 * in-place window: at atMillis 0 the gap is 0 - (-60000) = 60000, which is not under
		 * KEEP_MS. A page can only be updated in place after a renew has swapped and set since.
		 */
		private static final long UNKNOWN = -KEEP_MS;

		private long since = UNKNOWN;

		/**
		 * A renew that could not land while a menu of the page was open; it runs once the menu closes,
		 * and only the newest one is kept.
		 */
		private Runnable held;

		Page() {
			super(new BorderLayout());
		}

		/** The page on display, or null. */
		JComponent shown() {
			// Only put adds children, and it adds at most one, so index 0 is the page.
			return getComponentCount() == 0 ? null : (JComponent) getComponent(0);
		}

		/** Replaces the page wholesale; null shows a bare scroll area. */
		void swap(JComponent page) {
			// At width 0 nothing is laid out yet; doLayout settles the page once the width is
			// known.
			if (page != null && getWidth() > 0) {
				settle(page, getWidth());
			}
			KeepFocus.over(this, () -> put(page));
		}

		/**
		 * Shows a freshly built page for the state at {@code atMillis}. Within {@link #KEEP_MS} of the
		 * last swap, with focus inside, a page of the same shape is updated in place; otherwise it is
		 * swapped. While a menu of the page is open the renew is held until it closes.
		 */
		void renew(JComponent page, long atMillis) {
			if (menuOpen()) {
				// Only the first held renew registers a listener; later ones just replace held, so
				// at most one listener waits and only the newest renew runs.
				boolean nothingHeld = held == null;
				held = () -> renew(page, atMillis);
				if (nothingHeld) {
					whenMenuCloses();
				}
				return;
			}
			held = null;
			// Settle the new page first, so it is compared at the width it is shown at.
			if (atMillis >= since && atMillis - since < KEEP_MS && shown() != null && KeepFocus.in(this)) {
				if (getWidth() > 0) {
					settle(page, getWidth());
				}
				if (SamePage.same(shown(), page)) {
					SamePage.take(shown(), page);
					return;
				}
			}
			swap(page);
			// This must come after swap, because put resets since to UNKNOWN; in the other order
			// every later renew would see UNKNOWN and swap again.
			since = atMillis;
		}

		/** Shows a different page, from its top. */
		void open(JComponent page) {
			if (page != null && getWidth() > 0) {
				settle(page, getWidth());
			}
			KeepFocus.start(this, () -> {
				put(page);
				// A viewport keeps the position it was left at; the new page has to start at its top.
				if (getParent() instanceof JViewport viewport) {
					viewport.setViewPosition(new Point(0, 0));
				}
			});
		}

		private boolean menuOpen() {
			JComponent current = shown();
			for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
				// Only a popup invoked from inside the shown page counts; menus elsewhere, such as
				// the sidebar, never hold a renew.
				if (current != null && element instanceof JPopupMenu popup && popup.getInvoker() != null
						&& SwingUtilities.isDescendingFrom(popup.getInvoker(), current)) {
					return true;
				}
			}
			return false;
		}

		/** Reruns the held renew once no menu of the page is open any more. */
		private void whenMenuCloses() {
			MenuSelectionManager manager = MenuSelectionManager.defaultManager();
			manager.addChangeListener(new ChangeListener() {
				@Override public void stateChanged(ChangeEvent event) {
					// If held was cleared meanwhile (put clears it), the listener removes itself
					// even with a menu still open, and the deferred run finds nothing.
					if (held != null && menuOpen()) {
						return; // a menu of the page is still open
					}
					manager.removeChangeListener(this);
					// Deferred, so the newest held renew is the one that runs.
					SwingUtilities.invokeLater(() -> {
						Runnable pending = held;
						held = null;
						if (pending != null) {
							pending.run();
						}
					});
				}
			});
		}

		private void put(JComponent page) {
			held = null;
			since = UNKNOWN;
			removeAll();
			if (page != null) {
				add(page, BorderLayout.NORTH);
			}
			revalidate();
			repaint();
		}

		/** Settles the shown page at this width whenever the width changed, so its text wraps at the
		 * width it is shown at. */
		@Override public void doLayout() {
			JComponent page = shown();
			// Settling only when the width changed keeps ordinary layouts from re-settling the
			// page every time.
			if (page != null && getWidth() > 0 && page.getWidth() != getWidth()) {
				settle(page, getWidth());
				// The new height is not seen by the scroll pane during this layout, so a
				// revalidate is queued.
				if (page.getHeight() != getHeight()) {
					// The viewport picks up the new height on the next layout.
					SwingUtilities.invokeLater(this::revalidate);
				}
			}
			super.doLayout();
		}

		@Override public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 16;
		}

		@Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			// One view minus 32 px of overlap: a 600 px view pages by 568. The result is never
			// below 16.
			return Math.max(16, visible.height - 32);
		}

		/**
		 * Tracking the width gives no horizontal scrolling and text wraps at the view width; not
		 * tracking the height lets a taller page scroll.
		 */
		@Override public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
}
