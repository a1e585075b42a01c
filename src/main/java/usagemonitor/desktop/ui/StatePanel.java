/*
 * Builds one status page as a vertical stack of parts from a single DisplayState snapshot: the
 * Overview, the Sessions table, an account's page or one of its projection pages. The constructor
 * adds any banners first, then picks the page by name. Every part goes through part(), which puts
 * a 16-pixel gap between parts, left-aligns each one and stretches panels to the page width.
 * Clicks are handed back to the app through Actions, and the app's choices are read through it
 * only while the page is built. Charts can take newer values from a rebuilt twin through take(),
 * and CardGrid sets cards side by side in equal columns.
 */
package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import usagemonitor.android.logic.AlertBook;
import usagemonitor.core.Dismissals;
import usagemonitor.core.MeterPrefs;
import usagemonitor.core.SessionOrder;
import usagemonitor.core.WorkSplit;
import usagemonitor.core.text.AccountChip;
import usagemonitor.core.text.MeterWords;
import usagemonitor.core.text.ProjectionWords;
import usagemonitor.desktop.app.CalendarFile;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.other.OtherTiles;
import usagemonitor.desktop.platform.ClockStyle;
import usagemonitor.desktop.providers.ProviderTile;
import usagemonitor.desktop.ui.look.Drawn;
import usagemonitor.desktop.ui.look.FitPanel;
import usagemonitor.desktop.ui.look.Gauge;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.Motion;
import usagemonitor.desktop.ui.look.Sparkline;
import usagemonitor.desktop.ui.look.SpokenChart;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.WrapLabel;
import usagemonitor.desktop.ui.look.WrapRow;
import usagemonitor.desktop.view.ChartWords;
import usagemonitor.desktop.view.DemoData;
import usagemonitor.desktop.view.DisplayState;
import usagemonitor.desktop.view.MeterChoices;
import usagemonitor.desktop.view.OverviewFacts;
import usagemonitor.desktop.view.Texts;
import usagemonitor.desktop.view.Trend;

/**
 * The status pages, built afresh from one {@link DisplayState}: the Overview, the Sessions table,
 * an account's page and its projection pages. The same state builds the same page, so
 * {@link SamePage} can keep the one on screen and take the drawn values over.
 */
final class StatePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The neon page heading's ink. */
	static final Color NEON_HEADING = new Color(0xFF7A1A);
	/** The ink of the line beside the neon heading. */
	static final Color NEON_SUBLINE = Theme.NEON_TEAL;

	/** What the pages ask of the app. */
	interface Actions {
		/** The API usage tiles, empty when there are none. */
		List<ProviderTile> apiTiles();

		/** A tile's budget line, or null. */
		String apiBudget(ProviderTile tile);

		/**
		 * Called by the Details… act, which appears in each account's menu.
		 */
		void accountDetails(AccountView account);

		/** Opens a page by name: "Overview", "Sessions", "account:<id>" and the like. */
		void openPage(String page);

		/**
		 * Called by the Details… button that shows under an open session fold.
		 */
		void sessionDetails(AccountView account, SessionView session);

		/** Whether the session's fold is open. */
		boolean expanded(SessionView session);

		/**
		 * Called when a session's fold is clicked; the fold's arrow and contents come from
		 * expanded() only while the page is built.
		 */
		void toggleExpanded(SessionView session);

		/**
		 * Called by the Rename… act in the account's menu and among the account page's buttons.
		 */
		void rename(AccountView account);

		/** Hands the next reset to a calendar: the weekly one when {@code seven}. */
		void addToCalendar(AccountView account, boolean seven);

		/** The statusLine helper's setup for the account. */
		void setup(AccountView account);

		/**
		 * Called by the Hide… act in the account's menu and among the account page's buttons.
		 */
		void hide(AccountView account);

		/**
		 * Called by the Show button beside each alias in the Overview's Hidden row.
		 */
		void unhide(DisplayState.Hidden account);

		/**
		 * Passed to OverviewFacts.soonest, so a dismissed run-out is not the one shown on the
		 * Overview.
		 */
		Dismissals dismissed();

		/** The outage banner's words, or null while there is none. */
		String outageBanner();

		/**
		 * Called by the Status page link in the outage banner.
		 */
		void openStatusPage();

		/**
		 * Called by the run-out card's Dismiss button with the fact that card shows.
		 */
		void dismiss(OverviewFacts.RunOut fact);

		/**
		 * Read to choose the big and small meters, and read again inside the pickers' suppliers so
		 * each picker opens with the preferences current at that moment.
		 */
		MeterPrefs meters();

		/** The name the account's meter choices are kept under. */
		String meterKey(AccountView account);

		void setMainMeter(MeterPrefs.Meter which);

		/**
		 * Called from the small meter's picker.
		 */
		void swapMeter(AccountView account);

		/**
		 * Called when the small meter's picker chooses a meter for the small slot.
		 */
		void chooseSmallMeter(AccountView account, MeterPrefs.Meter which);

		/**
		 * Called when the small meter's picker chooses an other-usage tile by name.
		 */
		void chooseSmallTile(AccountView account, String tile);

		/**
		 * Called when the big meter's picker chooses a meter.
		 */
		void chooseMeter(AccountView account, MeterPrefs.Meter which);

		SessionOrder order();

		void order(SessionOrder order);

		/** The alerts of the last days, or null when none are to be shown. */
		AlertBook alertBook();

		/**
		 * Passed on unchanged to the recent alerts card.
		 */
		RecentAlertsCard.Acts recentAlerts();

		/**
		 * The window handed to the work panel on the Overview.
		 */
		WorkSplit.Window workWindow();

		void setWorkWindow(WorkSplit.Window window);

		void workHelp();

		/**
		 * Passed to the other-usage panel as its callback.
		 */
		void otherFormat();
	}

	/**
	 * Separates an account id from its projection suffix. For example, "abc/projected:7d" gives
	 * the id "abc" and opens the weekly projection page.
	 */
	private static final String PROJECTED = "/projected:";

	private final transient DisplayState state;
	private final transient Actions actions;
	private final transient Theme theme;
	private final transient Motion motion;
	/**
	 * Every part measures against the state's own time rather than the wall clock, so one state
	 * always gives the same numbers.
	 */
	private final long now;
	/**
	 * Taken once per page, so all reset and clock lines on a page use the same zone.
	 */
	private final transient ZoneId zone = ZoneId.systemDefault();

	/** Builds {@code page}: "Overview", "Sessions", "account:<id>" or
	 *  "account:<id>/projected:5h|7d". */
	StatePanel(DisplayState state, Actions actions, Theme theme, Motion motion, String page) {
		this.state = state;
		this.actions = actions;
		this.theme = theme;
		this.motion = motion;
		this.now = state.atMillis;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setName(page);
		// Transparent in neon so whatever is drawn behind the page shows through; opaque with the
		// theme's bottom colour in classic.
		setOpaque(!theme.neon);
		setBackground(theme.backgroundBottom);
		setBorder(BorderFactory.createEmptyBorder(20, 24, 24, 24));
		// Banners come first, so they sit above the heading on every page.
		banners();
		// Any name other than "Sessions" or one starting with "account:" builds the Overview.
		if (page.equals("Sessions")) {
			heading("SESSIONS", "Every open session, and those closed today");
			part(SessionTable.of(theme, state, actions));
		} else if (page.startsWith("account:")) {
			// Only the part after "account:" is passed on, e.g. "abc" or "abc/projected:5h".
			account(page.substring("account:".length()));
		} else {
			overview();
		}
	}

	// region pages

	private void overview() {
		heading("OVERVIEW", OverviewFacts.title(now, zone));
		String top = Texts.topLine(state);
		// The top line shows only in classic and only when Texts gives a non-empty one.
		if (!theme.neon && !top.isEmpty()) {
			part(label(top, "topLine", theme.textDim, Font.PLAIN, 13f));
		}
		if (state.accounts.isEmpty()) {
			part(words("No Claude Code account found yet. Stintmon reads the folders Claude Code keeps its "
					+ "transcripts in, such as ~/.claude.", "noAccounts", theme.textDim, 14f));
		}
		List<ProviderTile> tiles = actions.apiTiles();
		JLabel estimate = ApiUsagePanel.estimateLabel(theme, tiles);
		// The estimate label is skipped when there are no accounts, even if API tiles exist.
		if (estimate != null && !state.accounts.isEmpty()) {
			part(estimate);
		}
		// In neon the cards share one grid part. In classic each card becomes its own full-width
		// part, so the grid stays empty and the check below skips it.
		JPanel cards = grid();
		for (int i = 0; i < state.accounts.size(); i++) {
			AccountView a = state.accounts.get(i);
			if (theme.neon) {
				cards.add(neonCard(a, i));
			} else {
				part(plainCard(a, i));
			}
		}
		if (cards.getComponentCount() > 0) {
			part(cards);
		}

		GlassCard focus = FocusPanel.of(theme, OverviewFacts.focus(state), now, actions);
		// When no run-out fact remains after dismissals, the focus card stands alone; otherwise
		// the focus card and the run-out card share one row.
		OverviewFacts.RunOut first = OverviewFacts.soonest(state, actions.dismissed());
		if (first == null) {
			part(focus);
		} else {
			JPanel row = new JPanel(new ProjectionCard.FirstThenRest(14, 14, 240));
			row.setOpaque(false);
			row.add(focus);
			row.add(runOut(first));
			part(row);
		}
		if (theme.neon) {
			JPanel projections = grid();
			// Projection cards are added only for accounts with insights. The account's list index
			// i is still passed, so a projection card's accent matches its account card.
			for (int i = 0; i < state.accounts.size(); i++) {
				if (state.accounts.get(i).insights != null) {
					projections.add(ProjectionCard.of(theme, state.accounts.get(i), i, now, zone, actions));
				}
			}
			if (projections.getComponentCount() > 0) {
				part(projections);
			}
		}
		if (!state.accounts.isEmpty()) {
			part(WorkPanel.of(theme, state.accounts, actions.workWindow(), actions));
		}
		// Both panel builders may return null, so partIf adds only what they build.
		partIf(ApiUsagePanel.of(theme, tiles, actions::apiBudget));
		partIf(OtherPanel.of(theme, state.otherShown(), now, motion, actions::otherFormat));
		AlertBook book = actions.alertBook();
		if (book != null) {
			part(RecentAlertsCard.of(theme, book, now, zone, ClockStyle.APP.h24(), actions.recentAlerts()));
		}
		if (!state.hidden.isEmpty()) {
			JPanel hidden = new FitPanel(new WrapRow(6));
			hidden.setName("hidden");
			hidden.add(label("Hidden:", "hiddenHead", theme.textDim, Font.PLAIN, 13f));
			for (DisplayState.Hidden h : state.hidden) {
				hidden.add(label(h.alias(), "hiddenAlias", theme.textDim, Font.PLAIN, 13f));
				JButton show = Ghost.style(new JButton("Show"), theme);
				show.setName("unhide");
				show.getAccessibleContext().setAccessibleName("Show " + h.alias());
				// Each button captures its own Hidden entry, so Show brings back the alias it sits
				// beside.
				show.addActionListener(e -> actions.unhide(h));
				hidden.add(show);
			}
			part(hidden);
		}
	}

	/** An account's own page, or one of its projection pages. */
	private void account(String rest) {
		// With no marker, cut is -1 and the whole rest is taken as the account id.
		int cut = rest.indexOf(PROJECTED);
		String id = cut < 0 ? rest : rest.substring(0, cut);
		// A linear search by id. When nothing matches, i ends at the list size and a becomes null.
		// The found i becomes the account's accent and chip index.
		int i = 0;
		while (i < state.accounts.size() && !state.accounts.get(i).accountId.equals(id)) {
			i++;
		}
		AccountView a = i < state.accounts.size() ? state.accounts.get(i) : null;
		// A projection page needs a known account, the marker and insights. If any of these is
		// missing, the account's own page is built instead.
		if (a != null && cut >= 0 && a.insights != null) {
			// A suffix ending in "5h" gives the 5-hour page; any other suffix, such as "7d", gives
			// the weekly one.
			part(ProjectionCard.page(theme, a, i, rest.endsWith("5h"), now, zone, actions));
			return;
		}
		JPanel top = new FitPanel(new WrapRow(6));
		JButton back = Ghost.flat(new JButton("‹ Overview"), theme);
		back.setName("back");
		back.setForeground(theme.neon ? theme.accent(0) : theme.text);
		back.getAccessibleContext().setAccessibleName("Back to the Overview");
		back.addActionListener(e -> actions.openPage("Overview"));
		top.add(back);
		part(top);
		// An id no longer in the state still gets the back button, plus a note instead of the
		// account.
		if (a == null) {
			part(label("This account is not shown any more.", "gone", theme.textDim, Font.PLAIN, 14f));
			return;
		}
		heading(a.alias.toUpperCase(Locale.ROOT), AccountChip.of(a.alias, i));
		JPanel cards = grid();
		cards.add(theme.neon ? neonCard(a, i) : plainCard(a, i));
		if (theme.neon && a.insights != null) {
			cards.add(ProjectionCard.of(theme, a, i, now, zone, actions));
		}
		part(cards);

		GlassCard details = card("accountDetails", theme.accent(i));
		JPanel buttons = new FitPanel(new WrapRow(6));
		// Skips the first act, Details…, and shows the rest (rename, calendar, setup, hide) as
		// buttons on this page.
		for (Act act : acts(a).subList(1, acts(a).size())) {
			JButton b = Ghost.style(new JButton(act.text()), theme);
			b.setName(act.name());
			b.addActionListener(e -> act.run().run());
			buttons.add(b);
		}
		details.add(left(buttons));
		details.add(gap(8));
		// Detail lines come from Texts only when the account has insights; each line of the text
		// becomes one wrapping label.
		if (a.insights != null) {
			for (String line : Texts.accountDetails(a, now).split("\n")) {
				details.add(left(words(line, "detail", theme.textDim, 13f)));
			}
		}
		details.add(gap(8));
		// trend is true here, so the chart becomes the 5-hour trend whenever the account has a
		// 5-hour limit and insights.
		details.add(left(chart(a, theme.accent(i), true)));
		part(details);
		GlassCard sessions = card("accountSessions", null);
		sessions(sessions, a);
		// The sessions card is added only when sessions() put at least one group in it.
		if (sessions.getComponentCount() > 0) {
			part(sessions);
		}
	}

	// endregion
	// region parts

	/** The demo and outage banners, each only while it applies. */
	private void banners() {
		if (state.demo) {
			part(label(DemoData.BANNER, "demoBanner", theme.amber, Font.BOLD, 14f));
		}
		String outage = actions.outageBanner();
		if (outage != null) {
			JPanel banner = new FitPanel(new BorderLayout(12, 0));
			banner.setName("outage");
			banner.add(words(outage, "outageBanner", theme.amber, 13.5f), BorderLayout.CENTER);
			JButton link = Ghost.flat(new JButton("Status page"), theme);
			link.setName("statusPage");
			link.setForeground(theme.neon ? Theme.NEON_TEAL : theme.blue);
			link.addActionListener(e -> actions.openStatusPage());
			banner.add(link, BorderLayout.EAST);
			part(banner);
		}
	}

	/** The page's heading: a kicker and a line beside it in neon, a title in classic. */
	private void heading(String kicker, String line) {
		JPanel row = new FitPanel(new WrapRow(18));
		if (theme.neon) {
			JLabel head = label(kicker, "kicker", NEON_HEADING, Font.BOLD, 30f);
			// Tracking adds letter spacing to the derived font: 0.1 of the size on the kicker,
			// 0.18 on the line beside it.
			head.setFont(head.getFont().deriveFont(Map.of(TextAttribute.TRACKING, 0.1f)));
			row.add(head);
			JLabel sub = label(line, "title", NEON_SUBLINE, Font.PLAIN, 16f);
			sub.setFont(sub.getFont().deriveFont(Map.of(TextAttribute.TRACKING, 0.18f)));
			row.add(sub);
		} else {
			// Classic lowercases the kicker before Texts.capital, so "OVERVIEW" is passed as
			// "overview".
			row.add(label(Texts.capital(kicker.toLowerCase(Locale.ROOT)), "kicker", theme.text, Font.BOLD, 20f));
			row.add(label(line, "title", theme.textDim, Font.PLAIN, 14f));
		}
		part(row);
	}

	/** The neon card: alias, chip and menu on top, the big dial, the small one, the reset clock. */
	private GlassCard neonCard(AccountView a, int i) {
		Color accent = theme.accent(i);
		// The card uses NeonCardLayout, not a box layout, so the order of the adds below is the
		// order that layout receives them.
		GlassCard card = new GlassCard(theme, new NeonCardLayout(theme), 14).accent(accent);
		card.setName("account:" + a.accountId);
		JPanel head = new JPanel();
		head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
		head.setOpaque(false);
		head.setName("cardHead");
		head.add(label(a.alias, "alias", theme.text, Theme.MEDIUM, 24f));
		head.add(Box.createHorizontalStrut(12));
		head.add(label(AccountChip.of(a.alias, i), "accountChip", accent, Theme.MEDIUM, 15f));
		head.add(Box.createHorizontalGlue());
		head.add(menu(a));
		card.add(head);
		// An account with no number yet gets the waiting lines and returns early, without meters
		// or a reset clock.
		if (waits(a)) {
			JPanel waiting = column();
			waiting.setName("waiting");
			waiting.add(left(words("Waiting for the first numbers from Claude Code.", "waitingHead", theme.text, 15f)));
			waiting.add(left(words(Texts.hookLine(a, now), "waitingHook", theme.textDim, 13f)));
			card.add(waiting);
			return card;
		}
		meters(card, a, accent, i);
		Estimate reset = resetShown(a);
		// Compared by identity: the heading says WEEKLY only when resetShown returned the
		// seven-day estimate itself.
		card.add(label((reset == a.sevenDay ? "WEEKLY" : "5-HOUR") + " RESET IN", "resetHead",
				Theme.NEON_TEAL, Theme.MEDIUM, 15f));
		Countdown countdown = new Countdown(reset.resetsAtMillis, now, true).tabular();
		countdown.setName("countdown");
		countdown.setForeground(Theme.NEON_CLOCK);
		countdown.setHorizontalAlignment(JLabel.CENTER);
		card.add(countdown);
		JLabel at = label(OverviewFacts.resetsAt(reset.resetsAtMillis, now, zone), "resetAt", theme.textDim,
				Font.PLAIN, 14f);
		at.setHorizontalAlignment(JLabel.CENTER);
		card.add(at);
		return card;
	}

	/** The classic card: the account's line, its meters, limits, hook line and sessions. */
	private GlassCard plainCard(AccountView a, int i) {
		GlassCard card = card("account:" + a.accountId, theme.accent(i));
		JPanel head = new FitPanel(new BorderLayout(12, 0));
		head.add(label(Texts.accountHeader(a), "accountHeader", theme.of(a.light), Font.BOLD, 15f),
				BorderLayout.CENTER);
		head.add(menu(a), BorderLayout.EAST);
		card.add(left(head));
		// The meters and the week chart share one flowing row, left out while the account waits
		// for numbers.
		if (!waits(a)) {
			JPanel meters = new FitPanel(new FlowLayout(FlowLayout.LEFT, 14, 6));
			meters(meters, a, theme.accent(i), i);
			meters.add(chart(a, theme.accent(i), false));
			card.add(left(meters));
		}
		// Both limit lines need insights, because they read pace and projection from them.
		if (a.insights != null) {
			card.add(left(words(Texts.limitLine(a.fiveHour, a.insights.pace5h, a.insights.projection5h, now),
					"limit5h", theme.text, 13f)));
			card.add(left(words(Texts.limitLine(a.sevenDay, a.insights.pace7d, a.insights.projection7d, now),
					"limit7d", theme.text, 13f)));
		}
		for (String pace : Texts.activePace(a, true)) {
			card.add(left(words(pace, "activePace", theme.textDim, 12.5f)));
		}
		card.add(left(words(Texts.hookLine(a, now), "hookLine", theme.textDim, 12.5f)));
		card.add(gap(6));
		// Sessions are added straight into the card, under a 6-pixel gap.
		sessions(card, a);
		return card;
	}

	/** No number on either limit yet. */
	private static boolean waits(AccountView a) {
		// One limit with a number is enough to show meters.
		return !a.fiveHour.hasNumber() && !a.sevenDay.hasNumber();
	}

	/**
	 * The big meter, with the picker that chooses it, and the small one beside it: a meter, a tile,
	 * or a note that the account has no 5-hour limit.
	 */
	private void meters(JComponent into, AccountView a, Color accent, int i) {
		MeterPrefs prefs = actions.meters();
		String key = actions.meterKey(a);
		// Both flags go to the preferences, so they can only pick a meter the account has.
		boolean five = !a.fiveHour.noLimit();
		boolean context = a.contextMeter() != null;
		// The big gauge gets salt 2i and the small one 2i+1, so each gauge on the page gets its
		// own motion salt, e.g. account 1 gives 2 and 3.
		Gauge big = gauge(a, prefs.shownFor(key, five, context), accent, 2 * i, 150);
		big.setName("bigRing");
		MeterPicker.attach(big, theme, accent, () -> MeterChoices.of(a, actions.meters(), key, now, zone),
				m -> actions.chooseMeter(a, m));
		into.add(big);
		List<OtherTiles.Shown> other = state.otherShown();
		// A chosen tile, looked up among the offered tiles, takes the small slot before any small
		// meter.
		String tile = prefs.smallTileFor(key, MeterChoices.offeredTiles(other));
		MeterPrefs.Meter small = prefs.smallFor(key, five, context);
		JComponent side;
		if (tile != null) {
			// The tile's reading is found by name among the tiles now shown.
			OtherTiles.Shown shown = other.stream().filter(s -> s.name().equals(tile)).findFirst().orElseThrow();
			side = new Gauge(theme, shown.reading().pct(), tile, 96).captionAbove()
					.stale(shown.reading().stale(now)).motion(motion, 2 * i + 1);
			side.setName("smallRing");
		} else if (small != null) {
			side = gauge(a, small, accent, 2 * i + 1, 96).captionAbove();
			side.setName("smallRing");
		} else {
			// With neither a tile nor a small meter, the slot shows the no-5-hour note. The picker
			// is still attached to that label below.
			side = label(MeterWords.NO_FIVE_HOUR, "noFiveHour", theme.textDim, Font.PLAIN, 13f);
			((JLabel) side).setHorizontalAlignment(JLabel.CENTER);
		}
		MeterPicker.attachSmall(side, theme, accent,
				() -> MeterChoices.small(a, actions.meters(), key, now, zone, state.otherShown()),
				m -> actions.chooseSmallMeter(a, m), t -> actions.chooseSmallTile(a, t),
				() -> actions.swapMeter(a));
		into.add(side);
	}

	private Gauge gauge(AccountView a, MeterPrefs.Meter meter, Color accent, int salt, int px) {
		// Anything other than CONTEXT or WEEKLY falls to the 5-hour gauge. Context and 5-hour
		// rings come from the account; the weekly one is marked stale when its estimate is old at
		// the page's time.
		Gauge g = switch (meter) {
			case CONTEXT -> new Gauge(theme, a.contextMeter().context.pct(), "context", px);
			case WEEKLY -> new Gauge(theme, pct(a.sevenDay), "weekly", px).stale(a.sevenDay.isOld(now));
			default -> new Gauge(theme, pct(a.fiveHour), "5-hour", px).stale(a.fiveHour.isOld(now));
		};
		return g.accent(accent).motion(motion, salt);
	}

	private static double pct(Estimate e) {
		// NaN stands for "no number", so the gauge is not given an old or empty percentage as if
		// it were real.
		return e.hasNumber() ? e.pct : Double.NaN;
	}

	/** The limit whose reset the card counts down to: the big meter's, else the one it has. */
	private Estimate resetShown(AccountView a) {
		String key = actions.meterKey(a);
		boolean five = !a.fiveHour.noLimit();
		MeterPrefs.Meter big = actions.meters().shownFor(key, five, a.contextMeter() != null);
		// Weekly when the big meter is WEEKLY or there is no 5-hour limit. Otherwise 5-hour, even
		// when the big meter shows context. For example, a big context meter with a 5-hour limit
		// counts down to the 5-hour reset.
		return big == MeterPrefs.Meter.WEEKLY || !five ? a.sevenDay : a.fiveHour;
	}

	/** What runs out first, with a button that stops showing it until the next reset. */
	private GlassCard runOut(OverviewFacts.RunOut first) {
		GlassCard card = card("runOut", theme.red);
		card.add(left(label(first.head(), "runOutHead", theme.text, Font.BOLD, 15f)));
		card.add(gap(6));
		// A run-out time at or before the page's time reads as already at the limit rather than as
		// a future clock time.
		String when = first.atMillis() <= now ? "At the limit now"
				: "At this pace it runs out about "
						+ ProjectionWords.clock(first.atMillis(), now, zone, ClockStyle.APP.h24());
		// The percentage is rounded to a whole number, e.g. 87.6 shows as 88%.
		card.add(left(words(when + ", at " + Math.round(first.pct()) + "% now; "
				+ OverviewFacts.resetsAt(first.resetsAt(), now, zone) + ". This is an estimate.",
				"runOutLine", theme.textDim, 13f)));
		card.add(gap(10));
		JButton dismiss = Ghost.style(new JButton("Dismiss"), theme);
		dismiss.setName("dismissRunOut");
		dismiss.setToolTipText("Hide this until the limit resets or climbs higher");
		dismiss.addActionListener(e -> actions.dismiss(first));
		card.add(left(dismiss));
		return card;
	}

	/** One account's sessions by group; a session's fold opens to what it works on. */
	private void sessions(JComponent into, AccountView a) {
		for (Texts.Group group : Texts.groups(a)) {
			into.add(left(label(group.title(), "group", theme.textDim, Font.BOLD, 12.5f)));
			for (SessionView s : group.sessions()) {
				boolean open = actions.expanded(s);
				// The arrow shows the fold's state: ▾ when open, ▸ when closed.
				JButton fold = PlainText.of(Ghost.flat(new JButton((open ? "▾ " : "▸ ")
						+ Texts.sessionLine(s, a)), theme));
				fold.setName("session");
				fold.setForeground(theme.of(s.light));
				fold.getAccessibleContext().setAccessibleDescription(open ? "Open" : "Closed");
				fold.addActionListener(e -> actions.toggleExpanded(s));
				into.add(left(fold));
				if (open) {
					JPanel more = column();
					// The open fold is indented 22 pixels so it reads as belonging to the session
					// above it.
					more.setBorder(BorderFactory.createEmptyBorder(0, 22, 6, 0));
					more.add(left(words(Texts.workingOn(s), "workingOn", theme.textDim, 12.5f)));
					JButton details = Ghost.style(new JButton("Details…"), theme);
					details.setName("sessionDetails");
					details.addActionListener(e -> actions.sessionDetails(a, s));
					more.add(left(details));
					into.add(left(more));
				}
			}
		}
	}

	/** One of the actions on an account. */
	private record Act(String name, String text, Runnable run) {
	}

	/**
	 * The order here is the order in the menu and on the page. Details must stay first, because
	 * the account page drops the first entry. The loop over false then true puts the 5-hour
	 * calendar act before the weekly one, each only when CalendarFile offers it.
	 */
	private List<Act> acts(AccountView a) {
		List<Act> acts = new ArrayList<>();
		acts.add(new Act("details", "Details…", () -> actions.accountDetails(a)));
		acts.add(new Act("rename", "Rename…", () -> actions.rename(a)));
		for (boolean seven : new boolean[] {false, true}) {
			if (CalendarFile.offered(a, seven, now)) {
				acts.add(new Act(seven ? "calendar7d" : "calendar5h", "Add the " + (seven ? "weekly" : "5-hour")
						+ " reset to a calendar", () -> actions.addToCalendar(a, seven)));
			}
		}
		acts.add(new Act("setup", "statusLine setup…", () -> actions.setup(a)));
		acts.add(new Act("hide", "Hide…", () -> actions.hide(a)));
		return acts;
	}

	/** The account's menu: details, rename, calendar, statusLine setup and hide. */
	private JButton menu(AccountView a) {
		JPopupMenu menu = new JPopupMenu();
		for (Act act : acts(a)) {
			JMenuItem item = new JMenuItem(act.text());
			item.setName(act.name());
			item.addActionListener(e -> act.run().run());
			menu.add(item);
		}
		JButton more = Ghost.flat(new JButton("More…"), theme);
		more.setName("accountMenu");
		more.setForeground(theme.textDim);
		more.getAccessibleContext().setAccessibleName("More for " + a.alias);
		// Registering the popup lets the platform's popup gesture open the menu. A plain click
		// also opens it, just below the button.
		more.setComponentPopupMenu(menu);
		more.addActionListener(e -> menu.show(more, 0, more.getHeight()));
		return more;
	}

	/** The weekly use over the last seven days, or in full the 5-hour trend above it. */
	private Chart chart(AccountView a, Color accent, boolean trend) {
		// A card without an accent draws in violet.
		Color ink = accent == null ? theme.violet : accent;
		List<Trend.Point> week = OverviewFacts.week(a, now);
		// The week chart spans the last 7 × 24 × 3,600,000 = 604,800,000 ms up to the page's time,
		// with NaN as the projection, so none is drawn.
		Chart chart = new Chart(ink, theme.track, week, now - 7 * 24 * 3_600_000L, now, Double.NaN);
		chart.spoken(ChartWords.WEEK, ChartWords.week(List.of(new ChartWords.Line("Weekly", week, a.sevenDay)),
				now));
		// The trend chart replaces the week chart only when asked for and when a 5-hour limit and
		// insights exist. Otherwise the week chart stays, even on the account page.
		if (trend && !a.fiveHour.noLimit() && a.insights != null) {
			Trend t = Trend.of(a.fiveHour, a.insights.pace5h, a.history, now);
			chart = new Chart(ink, theme.track, t.points(), t.fromMillis(), t.toMillis(), t.projectedPct());
			chart.spoken(ChartWords.TREND, ChartWords.trend(t, a.fiveHour, now));
		}
		chart.setName(trend ? "trend" : "week");
		// The trend is drawn at 420 × 120 and the week chart at 200 × 64.
		chart.setPreferredSize(new Dimension(trend ? 420 : 200, trend ? 120 : 64));
		return chart;
	}

	// endregion
	// region helpers

	/** Adds a part with a gap before it; every part is left-aligned and may span the page. */
	private void part(JComponent c) {
		// The gap goes only between parts, never before the first one.
		if (getComponentCount() > 0) {
			add(gap(16));
		}
		// BoxLayout never grows a part past its maximum size, so panels without one set are
		// allowed any size and fill the page width. A panel whose maximum was set keeps it.
		if (c instanceof JPanel && !c.isMaximumSizeSet()) {
			c.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		}
		// Mixed alignments in a vertical BoxLayout shift parts sideways, so every part is
		// left-aligned.
		add(left(c));
	}

	private void partIf(JComponent c) {
		if (c != null) {
			part(c);
		}
	}

	private JPanel grid() {
		JPanel grid = new JPanel(new CardGrid(14));
		grid.setOpaque(false);
		return grid;
	}

	private GlassCard card(String name, Color accent) {
		// Made without a layout, then given a vertical box so parts stack inside the card.
		GlassCard card = new GlassCard(theme, null, 16).accent(accent);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setName(name);
		return card;
	}

	private static JPanel column() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		return p;
	}

	private JLabel label(String text, String name, Color ink, int style, float size) {
		JLabel l = PlainText.of(new JLabel(text));
		l.setName(name);
		l.setForeground(ink);
		l.setFont(theme.text(style, size));
		return l;
	}

	/** Text that wraps at the width it is given. */
	private WrapLabel words(String text, String name, Color ink, float size) {
		WrapLabel l = PlainText.of(new WrapLabel(text));
		l.setName(name);
		l.setForeground(ink);
		l.setFont(theme.text(Font.PLAIN, size));
		return l;
	}

	private static Component gap(int height) {
		// The strut is left-aligned too, so gaps do not disturb the stack's alignment.
		return left((JComponent) Box.createVerticalStrut(height));
	}

	private static <T extends JComponent> T left(T c) {
		c.setAlignmentX(Component.LEFT_ALIGNMENT);
		return c;
	}

	// endregion

	/** A small line chart of percentages over time, drawn by {@link Sparkline}. */
	static final class Chart extends SpokenChart {
		private static final long serialVersionUID = 1L;
		private final Color ink;
		private final Color track;
		/**
		 * These are not final, so take() can replace them with a rebuilt chart's values while this
		 * one stays on screen.
		 */
		private List<Sparkline.Sample> samples;
		private long from;
		private long to;
		private double projected;

		Chart(Color ink, Color track, List<Trend.Point> points, long from, long to, double projected) {
			this.ink = ink;
			this.track = track;
			this.samples = points.stream().map(p -> new Sparkline.Sample(p.atMillis(), p.pct())).toList();
			this.from = from;
			this.to = to;
			this.projected = projected;
		}

		/**
		 * Copies the data of a freshly built chart of the same kind onto this one; ink and track
		 * stay as they are.
		 */
		@Override
		public void take(Drawn live) {
			Chart c = (Chart) live;
			samples = c.samples;
			from = c.from;
			to = c.to;
			projected = c.projected;
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Draws inside a 6-pixel margin on each side, e.g. a 200 × 64 chart plots into 188 ×
			// 52.
			Sparkline.paint((Graphics2D) g, new Rectangle2D.Double(6, 6, getWidth() - 12, getHeight() - 12),
					samples, from, to, projected, ink, track);
		}
	}

	/**
	 * Side by side when there is room: as many equal columns as the widest minimum width allows,
	 * each row as tall as its tallest card.
	 */
	static final class CardGrid implements LayoutManager {
		private final int gap;

		CardGrid(int gap) {
			this.gap = gap;
		}

		/** The columns that fit the inner width; every card in one row while it is not known. */
		private int columns(Container parent, int inner) {
			// Starts with one column per card and drops a column at a time until that many
			// widest-minimum cells, plus their gaps, fit. For example, 3 cards with a widest
			// minimum of 240, gap 14 and inner width 700: 3 × 240 + 28 = 748 is too wide, and 2 ×
			// 240 + 14 = 494 fits, so the grid has 2 columns. With no width yet (inner 0 or less),
			// every card stays in one row.
			int n = Math.max(1, parent.getComponentCount());
			int widest = 0;
			for (Component c : parent.getComponents()) {
				widest = Math.max(widest, c.getMinimumSize().width);
			}
			while (inner > 0 && n > 1 && n * widest + (n - 1) * gap > inner) {
				n--;
			}
			return n;
		}

		/**
		 * Nothing to record, because the layout reads the parent's components each time.
		 */
		@Override
		public void addLayoutComponent(String name, Component c) {
		}

		@Override
		public void removeLayoutComponent(Component c) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			Insets in = parent.getInsets();
			// The column count depends on the parent's present width, so the preferred size
			// follows the width the grid already has.
			int cols = columns(parent, parent.getWidth() - in.left - in.right);
			Component[] cs = parent.getComponents();
			int width = 0;
			int height = 0;
			// Each row's width is its cards' preferred widths plus the gaps between them, and its
			// height is its tallest card's. The widest row and the summed rows plus gaps give the
			// size.
			for (int r = 0; r < cs.length; r += cols) {
				int w = 0;
				int h = 0;
				for (int k = r; k < Math.min(cs.length, r + cols); k++) {
					Dimension d = cs[k].getPreferredSize();
					w += d.width + (k > r ? gap : 0);
					h = Math.max(h, d.height);
				}
				width = Math.max(width, w);
				height += h + (r > 0 ? gap : 0);
			}
			return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			Insets in = parent.getInsets();
			int widest = 0;
			for (Component c : parent.getComponents()) {
				widest = Math.max(widest, c.getMinimumSize().width);
			}
			// The grid can shrink to one column of the widest card. Its height still comes from
			// the preferred size at the present width.
			return new Dimension(widest + in.left + in.right, preferredLayoutSize(parent).height);
		}

		@Override
		public void layoutContainer(Container parent) {
			Insets in = parent.getInsets();
			int inner = parent.getWidth() - in.left - in.right;
			int cols = columns(parent, inner);
			// Columns share the inner width equally after the gaps, e.g. (700 − 14) / 2 = 343 for
			// two columns.
			int cell = (inner - (cols - 1) * gap) / cols;
			Component[] cs = parent.getComponents();
			int y = in.top;
			for (int r = 0; r < cs.length; r += cols) {
				int h = 0;
				for (int k = r; k < Math.min(cs.length, r + cols); k++) {
					h = Math.max(h, cs[k].getPreferredSize().height);
				}
				for (int k = r; k < Math.min(cs.length, r + cols); k++) {
					// A card narrower at its maximum than the cell keeps its maximum width; each
					// card in a row gets the row's tallest preferred height.
					int w = Math.min(cell, cs[k].getMaximumSize().width);
					cs[k].setBounds(in.left + (k - r) * (cell + gap), y, w, h);
				}
				y += h + gap;
			}
		}
	}
}
