package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.link.DeviceRegistry;
import usagemonitor.desktop.ui.look.ChoiceRing;
import usagemonitor.desktop.ui.look.FitPanel;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.Toggle;
import usagemonitor.desktop.ui.look.WrapLabel;

/**
 * The Phone link tab: turn the link on, choose how phones reach this PC away from home, pair
 * and unpair phones, and choose what they are sent. What the user chooses is reported through
 * {@link Actions}.
 */
final class PhoneLinkPanel extends JPanel {
	/** Scale passed to the QR image. */
	static final int QR_SCALE = 5;

	/** Preferred width of the panel, in pixels. */
	static final int W = 691;

	/** Inner margin from the panel edge to the content, in pixels. */
	static final int PAD = 24;

	static final int WRAP_WIDTH = 420;

	static final String TITLE = "PHONE LINK";
	static final String AWAY_HEAD = "AWAY FROM HOME";
	/** The scale of the switches in this tab, slightly over the plain one. */
	static final float SWITCH_SCALE = 1.22f;

	/** What the user chooses in the panel. */
	interface Actions {
		/**
		 * The methods with empty defaults may be left out by an implementation. The panel still
		 * shows those controls, and their changes are then dropped.
		 */
		void setOn(boolean on);

		default void setAway(boolean on) {
		}

		default void setRoute(AppCore.Route route) {
		}

		void pair();

		void cancelPairing();

		void copyLink();

		void unpair(DeviceRegistry.Device device);

		void lost(DeviceRegistry.Device device);

		default void setPcName() {
		}

		void setTunnel();

		void clearTunnel();

		void setRelay();

		void clearRelay();

		void setBluetooth(boolean on);

		/** Turns session details for phones on or off. */
		default void setShareDetails(boolean on) {
		}

		/** Whether details on a phone carry file and project names. */
		default void setHideDetailNames(boolean on) {
		}

		/** Lets paired phones turn the shared scripts on and off through the user's relay. */
		default void setRelayScripts(boolean on) {
		}

		/** Closes the panel. */
		default void close() {
		}
	}

	private final transient Theme theme;
	private final Color accent;

	PhoneLinkPanel(PhoneLinkView s, Actions a) {
		this(s, a, Theme.NEON);
	}

	PhoneLinkPanel(PhoneLinkView s, Actions a, Theme theme) {
		this.theme = theme;
		// The accent is resolved once per panel. A theme change needs a new panel.
		this.accent = accent(theme);
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(16, PAD, 26, PAD));
		// The head must stay the first child; takeHead removes component 0.
		add(head(a));
		add(Box.createVerticalStrut(16));

		Toggle linkSwitch = toggle("Phone link", "toggle", s.on);
		linkSwitch.addActionListener(e -> a.setOn(linkSwitch.isSelected()));
		JPanel linkDetails = column();
		linkDetails.add(left(label(s.status(), "status", sub(), theme.textDim, true)));
		// The note is optional and shown in amber only when the view has one.
		if (s.note != null) {
			linkDetails.add(left(label(s.note, "note", sub(), theme.amber, true)));
		}
		add(row(label("Phone link", "linkHead", rowHead(), theme.text, false),
				linkDetails, linkSwitch, 3, false));
		// A gap of 24 px above this first rule and 19 px below it.
		add(rule(PAD, PAD - 5));

		// Away can be turned on only when the view allows it; once on, it stays usable to turn off.
		Toggle away = toggle("Away from home", "away", s.away);
		away.setEnabled(s.away || s.canGoAway());
		away.addActionListener(e -> a.setAway(away.isSelected()));
		add(row(label(AWAY_HEAD, "awayHead",
						tracked(12f, .16f), Theme.NEON_TEAL, false),
				label(s.awayLine(), "awayState", sub(), theme.textDim, true),
				away, 6, true));
		add(Box.createVerticalStrut(17));

		// Away from home: who carries the link while the paired phone is off the home network.
		ButtonGroup carrier = new ButtonGroup();
		add(route(carrier, "routeOurs",
				"Our relay: a server we run in the US. It passes your end-to-end-encrypted updates to your "
						+ "phone, and we can't read the numbers. To deliver them, it sees basic connection details "
						+ "such as your IP address and a pairing ID, and it holds the encrypted update for up to 15 "
						+ "minutes. It keeps no logs. It stays off until you turn it on.",
				"Our relay:", s.route == AppCore.Route.OURS, null,
				() -> a.setRoute(AppCore.Route.OURS)));
		add(Box.createVerticalStrut(14));
		add(route(carrier, "routeOwn",
				"Your own relay or tunnel: you run it, and we have no access to it. Use this if you'd rather "
						+ "not use our relay.",
				"Your own relay or tunnel:", s.route == AppCore.Route.OWN,
				s.route == AppCore.Route.OURS ? null : own(s, a), () -> a.setRoute(AppCore.Route.OWN)));
		add(rule(PAD - 8));

		Toggle relayScripts = toggle("Let my phones turn scripts on and off through my relay",
				"relayScripts", s.relayScripts);
		// Usable only with a relay set; once on, it stays usable to turn off.
		relayScripts.setEnabled(s.relay != null || s.relayScripts);
		relayScripts.addActionListener(e -> a.setRelayScripts(relayScripts.isSelected()));
		JPanel sc = column();
		sc.add(left(label("Off by default, and set only on this PC. When on, your paired phones "
				+ "can see and turn on or off, through your relay, only the scripts you let them "
				+ "control on the Scripts tab, as they can at home. The scripts always run on this "
				+ "PC; the phone never runs them. Each request is sealed end to end and signed by "
				+ "the phone, checked here like one at home, and written to the script log as "
				+ "through the relay. The relay cannot read or change it.",
				"relayScriptsHelp", sub(), theme.textDim, true)));
		sc.add(left(label(s.relayScriptsLine(), "relayScriptsState", sub(), theme.textDim, true)));
		// The headline reuses the switch's own text, so the two cannot drift apart.
		add(row(label(relayScripts.getText(), null, rowHead(), theme.text, true),
				sc, relayScripts, 3, false));
		add(rule(PAD - 8));

		addPhones(s, a);
		add(rule(PAD - 8));

		addBluetoothAndDetails(s, a);

		add(rule(PAD - 8));
		add(left(label("If Windows asks about the firewall, allow Private networks only.",
				"firewall", sub(), theme.textDim, true)));
	}

	/** Fixed width; the height follows the content. */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(W, super.getPreferredSize().height);
	}

	/**
	 * Removes the head row from this panel and returns it in a panel of its own that carries this
	 * panel's top inset, so it can sit above the scroller.
	 */
	JComponent takeHead() {
		// Assumes the head row is still component 0, as the constructor adds it first. A second
		// call would remove the next row instead.
		Component head = getComponent(0);
		remove(0);
		Insets p = getInsets();
		JPanel sticky = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(W, super.getPreferredSize().height);
			}
		};
		sticky.setOpaque(false);
		// The sticky panel takes over the top inset, and the top is then zeroed here. This keeps
		// the space above the title from being counted twice.
		sticky.setBorder(BorderFactory.createEmptyBorder(p.top, p.left, 0, p.right));
		sticky.add(head);
		setBorder(BorderFactory.createEmptyBorder(0, p.left, p.bottom, p.right));
		return sticky;
	}

	/** Head row: the title and the close button. */
	private JComponent head(Actions a) {
		JPanel row = new JPanel(new BorderLayout());
		row.setOpaque(false);
		row.add(label(TITLE, "title",
				theme.text(Font.BOLD, 21).deriveFont(Map.of(
						java.awt.font.TextAttribute.TRACKING, .10f)),
				accent, false), BorderLayout.CENTER);
		JButton close = PlainText.of(new JButton(new Cross()));
		close.setName("close");
		close.setContentAreaFilled(false);
		close.setBorderPainted(false);
		// Focus stays painted although the border and fill are not, so keyboard focus on the close
		// button remains visible.
		close.setFocusPainted(true);
		close.setOpaque(false);
		close.setRolloverEnabled(true);
		close.setBorder(BorderFactory.createEmptyBorder(6, 2, 0, 2));
		close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		close.getAccessibleContext().setAccessibleName("Close");
		close.setToolTipText("Close");
		close.addActionListener(e -> a.close());
		row.add(close, BorderLayout.EAST);
		return left(row);
	}

	/** A row with a headline, a block under it and a switch at the right. When
	 * {@code topAligned}, the switch is centred on the headline instead of the whole row. */
	private JComponent row(JLabel headline, JComponent tail, Toggle toggle, int gap, boolean topAligned) {
		JPanel lines = column();
		lines.add(left(headline));
		lines.add(Box.createVerticalStrut(gap));
		lines.add(left(tail));
		JPanel row = new JPanel(new BorderLayout(18, 0));
		row.setOpaque(false);
		row.add(lines, BorderLayout.CENTER);
		JPanel halfToggle = new JPanel(new GridBagLayout());
		halfToggle.setOpaque(false);
		GridBagConstraints at = new GridBagConstraints();
		if (topAligned) {
			at.anchor = GridBagConstraints.NORTH;
			// weighty 1 lets the cell fill the row's height so NORTH pins the switch to the top.
			// Without it GridBag would centre the switch on the whole row.
			at.weighty = 1;
			// Moves the switch up so its middle meets the headline's middle.
			int inset = (toggle.getPreferredSize().height -
					headline.getPreferredSize().height) / 2;
			at.insets = new Insets(-inset, 0, 0, 0);
		}
		halfToggle.add(toggle, at);
		row.add(halfToggle, BorderLayout.EAST);
		return left(row);
	}

	/** A route choice: a radio ring, the text with its lead, and optional details under it.
	 * A click anywhere on the card selects the route. */
	private JComponent route(ButtonGroup carrier, String name, String text, String head,
							 boolean selected, JComponent detail, Runnable choose) {
		Card card = new Card(selected);
		card.setLayout(new BorderLayout(13, 0));
		card.setBorder(BorderFactory.createEmptyBorder(15, 16, 17, 14));
		JRadioButton radio = PlainText.of(new JRadioButton());
		radio.setName(name);
		radio.setSelected(selected);
		radio.setOpaque(false);
		ChoiceRing.on(radio, theme, accent);
		radio.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		radio.setFocusPainted(true);
		// Drops the last character of the lead, the trailing colon in "Our relay:", to make the
		// spoken name. The lead must be non-empty or substring throws.
		radio.getAccessibleContext().setAccessibleName(head.substring(0, head.length() - 1));
		// selected is the state the panel was built with. Clicking the route that was already
		// chosen reports nothing, and only a change reaches Actions.setRoute.
		radio.addActionListener(e -> {
			if (!selected) choose.run();
		});
		carrier.add(radio);
		JPanel ringColumn = new JPanel(new BorderLayout());
		ringColumn.setOpaque(false);
		ringColumn.add(radio, BorderLayout.NORTH);
		card.add(ringColumn, BorderLayout.WEST);

		JPanel body = column();
		LeadLabel l = new LeadLabel(text, head, theme.text(Font.PLAIN, 14.25f),
				theme.text(Font.BOLD, 14.75f), theme.textDim, theme.text, 1.085f);
		l.setName(name + "Text");
		body.add(left(l));
		if (detail != null) {
			body.add(Box.createVerticalStrut(12));
			body.add(left(detail));
		}
		card.add(body, BorderLayout.CENTER);
		card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		card.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// doClick(0) fires the radio's own action listener with no press delay, so a click
				// on the card goes through the same check as a click on the ring.
				radio.doClick(0);
			}
		});
		return left(card);
	}

	/**
	 * Details of the own route: the tunnel and relay rows with their buttons, and help on
	 * using a tunnel.
	 */
	private JComponent own(PhoneLinkView s, Actions a) {
		JPanel details = column();
		JPanel tunnelRow = line();
		tunnelRow.add(label(s.tunnelLine(), "tunnel", sub(), theme.text, false));
		tunnelRow.add(Box.createHorizontalGlue());
		// The button text says Change once a tunnel is set. Remove is offered only then.
		tunnelRow.add(pill(s.ownTunnel == null ? "Set your own tunnel..." : "Change tunnel...",
				"setTunnel", a::setTunnel));
		if (s.ownTunnel != null) {
			tunnelRow.add(Box.createHorizontalStrut(8));
			tunnelRow.add(pill("Remove tunnel", "clearTunnel", a::clearTunnel));
		}
		details.add(left(tunnelRow));
		details.add(Box.createVerticalStrut(8));
		JPanel relayRow = line();
		relayRow.add(label(s.relayLine(), "relay", sub(), theme.text, false));
		relayRow.add(Box.createHorizontalGlue());
		relayRow.add(pill(s.ownRelay == null ? "Set your own relay..." : "Change relay...",
				"setRelay", a::setRelay));
		if (s.ownRelay != null) {
			relayRow.add(Box.createHorizontalStrut(8));
			relayRow.add(pill("Remove relay", "clearRelay", a::clearRelay));
		}
		details.add(left(relayRow));
		details.add(Box.createVerticalStrut(12));
		details.add(left(label(
				"Optional, for reaching this PC from outside your home. If you run your own tunnel or "
						+ "port forward (for example an SSH or Cloudflare TCP tunnel), point it at 127.0.0.1 "
						+ "and the port shown in the status on this PC, and enter the address phones should "
						+ "use, as host:port. Stintmon then also listens on 127.0.0.1, which only programs on "
						+ "this PC can reach. Nothing else is opened. This option uses your own tunnel. To use "
						+ "our relay instead, choose 'Our relay' above. A VPN such as Tailscale needs no "
						+ "tunnel: its addresses are already used.",
				"tunnelHelp", theme.text(Font.PLAIN, 12.5f), theme.textDim, true)));
		return details;
	}

	/** Pair button and, while pairing, the code with its expiry; the paired phones; and
	 * this PC's name as shown on the phone. */
	private void addPhones(PhoneLinkView s, Actions a) {
		add(left(intro()));
		add(Box.createVerticalStrut(12));
		if (s.pairing != null) {
			// The QR encodes the pairing URI. The same pairing is what Copy link hands out as
			// text.
			JLabel code = new JLabel(new ImageIcon(PhoneLinkView.qrImage(s.pairing.toUri(), QR_SCALE)));
			code.setName("qr");
			add(left(code));
			add(Box.createVerticalStrut(8));
			add(left(label("Scan this code with the Stintmon app on your phone, on the same network.",
					"scan", sub(), theme.text, true)));
			add(left(label(s.expires(), "expires", sub(), theme.textDim, true)));
			add(Box.createVerticalStrut(8));
			JPanel buttons = line();
			buttons.add(pill("Copy link (for typing into the phone instead)", "copy", a::copyLink));
			buttons.add(Box.createHorizontalStrut(8));
			buttons.add(pill("Cancel code", "cancelPairing", a::cancelPairing));
			add(left(buttons));
		} else {
			JButton pair = pill("Pair a phone...", "pair", a::pair);
			// Disabled when pairing can't start; the hint underneath says why.
			pair.setEnabled(s.canPair());
			JPanel buttons = line();
			buttons.add(pair);
			add(left(buttons));
			String hint = s.pairHint();
			if (hint != null) {
				add(Box.createVerticalStrut(6));
				add(left(label(hint, "pairHint", sub(), theme.textDim, true)));
			}
		}

		add(Box.createVerticalStrut(16));
		// The heading shows the count, or a line saying none are paired when the list is empty.
		add(left(label(s.devices.isEmpty() ? "No phones paired yet." :
						"Paired phones (" + s.devices.size() + ")",
				"devicesHeading", rowHead(), theme.text, false)));
		for (DeviceRegistry.Device d : s.devices) {
			add(Box.createVerticalStrut(6));
			JPanel row = line();
			row.add(label(s.deviceLine(d), "device", sub(), theme.text, false));
			row.add(Box.createHorizontalGlue());
			// Each row's buttons capture that row's device, so Unpair and Lost phone act on the
			// phone shown beside them.
			row.add(pill("Unpair", "unpair", () -> a.unpair(d)));
			row.add(Box.createHorizontalStrut(8));
			row.add(pill("Lost phone...", "lostPhone", () -> a.lost(d)));
			add(left(row));
		}

		add(Box.createVerticalStrut(12));
		JPanel nameRow = line();
		nameRow.add(label(s.pcNameLine(), "pcName", sub(), theme.text, false));
		nameRow.add(Box.createHorizontalGlue());
		nameRow.add(pill("Change name...", "setPcName", a::setPcName));
		add(left(nameRow));
		add(left(label("Shown on your phone. Don't use your real name.",
				"pcNameHint", sub(), theme.textDim, true)));
	}

	/** The Bluetooth offer and the session-details options, at the end of the tab. */
	private void addBluetoothAndDetails(PhoneLinkView s, Actions a) {
		add(left(label(s.bluetoothLine(), "bluetoothState", sub(), theme.text, true)));
		String btHelp = "Optional, for a phone near this PC without a shared network. First pair the "
				+ "phone with this PC in Windows Bluetooth settings, then turn this on and pair the "
				+ "phone here as usual. Stintmon offers its link as a Bluetooth service only while this "
				+ "is on, and the link is end-to-end encrypted on Bluetooth too.";
		JCheckBox bluetooth = box("Offer the link over Bluetooth", "bluetooth",
				s.bluetooth, btHelp);
		// Disabled when Bluetooth is not available on this PC.
		bluetooth.setEnabled(s.bluetoothAvailable);
		bluetooth.addActionListener(e -> a.setBluetooth(bluetooth.isSelected()));
		add(left(bluetooth));
		// The Bluetooth help appears both as the checkbox tooltip and as a visible line under it.
		add(left(label(btHelp, "bluetoothHelp", sub(), theme.textDim, true)));

		add(rule(PAD - 8));
		String detailsHelp = "Off by default. When on, paired phones also get what each open session "
				+ "is working on: its name, its current task, the last plain line it said, and the "
				+ "project folder and the names of the files it used most recently. This is read on "
				+ "this PC only, from the session's own record, with anything that looks like a key, "
				+ "password or email address taken out; never code, file contents, commands or what "
				+ "you typed. It goes only over the end-to-end encrypted link (or your relay, sealed), "
				+ "the phone keeps it in memory only, and it is gone from the phone when you turn this "
				+ "off or unpair.";
		JCheckBox details = box("Share session details with my phone", "shareDetails",
				s.shareDetails, detailsHelp);
		details.addActionListener(e -> a.setShareDetails(details.isSelected()));
		add(left(details));

		JCheckBox redact = box("Hide file and project names", "hideDetailNames",
				s.hideDetailNames, "Leaves out the session, project folder and file names, also "
				+ "inside the lines; the phone then shows Session 1, Session 2 and so on.");
		// Greyed out while the details are off.
		redact.setEnabled(s.shareDetails);
		redact.addActionListener(e -> a.setHideDetailNames(redact.isSelected()));
		add(left(redact));

		add(left(label(detailsHelp, "detailsHelp", sub(), theme.textDim, true)));
	}

	/** Checkbox in the tab's text style, with a tooltip. */
	private JCheckBox box(String text, String name, boolean on, String tip) {
		JCheckBox box = PlainText.of(new JCheckBox(text, on));
		box.setName(name);
		box.setOpaque(false);
		box.setForeground(theme.text);
		box.setFont(theme.text(Font.PLAIN, 13.5f));
		box.setToolTipText(tip);
		box.setBorder(BorderFactory.createEmptyBorder(6, 0, 4, 0));
		return box;
	}

	/** The theme's first accent, or its violet when it has none. */
	static Color accent(Theme t) {
		// A null first accent means the theme has none, and violet is used instead.
		return t.accent(0) == null ? t.violet : t.accent(0);
	}

	private JLabel intro() {
		String text = ("Off by default. When on, this PC listens only on its private network addresses "
				+ "(home or office Wi-Fi, or a VPN you run) and only for phones you pair here with a "
				+ "one-time code. Phones get only numbers: the account names you chose, percentages, "
				+ "reset times and lights. Every connection is end-to-end encrypted. Nothing listens on "
				+ "the internet.").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The div width gives the HTML label a width to wrap at. Without it the text would lay out
		// as one long line.
		JLabel l = new JLabel("<html><div style='width:482px'>" + text + "</div></html>");
		l.setName("intro");
		l.setFont(sub());
		l.setForeground(theme.textDim);
		return l;
	}

	/** Font of row headlines. */
	private Font rowHead() {
		return theme.text(Font.BOLD, 14.5f);
	}

	private Font sub() {
		return theme.text(Font.PLAIN, 13.5f);
	}

	/** Letter-spaced label font. */
	private Font tracked(float size, float tracking) {
		return theme.text(Theme.MEDIUM, size).deriveFont(Map.of(
				java.awt.font.TextAttribute.TRACKING, tracking));
	}

	/** Switch with its text, name and state. */
	private Toggle toggle(String text, String name, boolean on) {
		Toggle t = PlainText.of(new Toggle(theme, text, SWITCH_SCALE));
		t.setName(name);
		t.setText(text);
		t.setSelected(on);
		return t;
	}

	/** Pill button in the panel's accent that runs the action when clicked. */
	private JButton pill(String text, String name, Runnable action) {
		JButton b = RecentAlertsCard.pill(theme, text, accent, name, TITLE.toLowerCase(java.util.Locale.ROOT));
		PlainText.of(b);
		b.addActionListener(e -> action.run());
		return b;
	}

	/** Label; a wrapping one is laid out at the content width. */
	private static JLabel label(String text, String name, Font font, Color color, boolean wrap) {
		JLabel l = PlainText.of(wrap ? new WrapLabel(text) : new JLabel(text));
		l.setName(name);
		l.setFont(font);
		l.setForeground(color);
		// Gives a wrapping label the content width before layout, 691 - 2 * 24 = 643 px. The
		// height of 1 is only a start value.
		if (wrap) l.setSize(W - 2 * PAD, 1);
		return l;
	}

	/** One-pixel rule with the gap as space above and below, aligned left. */
	private JComponent rule(int gap) {
		return rule(gap, gap);
	}

	private JComponent rule(int before, int after) {
		JComponent line = new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics graphics) {
				// Draws on a copy of the Graphics and disposes it, so the colour set here does not
				// leak into later painting.
				Graphics2D g = (Graphics2D) graphics.create();
				try {
					g.setColor(Theme.alpha(theme.text, .12));
					g.fillRect(0, before, getWidth(), 1);
				} finally {
					g.dispose();
				}
			}
		};
		// A rule is before + after + 1 px tall, with the line at y = before. For example, rule(16)
		// is 33 px tall with the line at y = 16.
		Dimension size = new Dimension(W - 2 * PAD, before + after + 1);
		line.setPreferredSize(size);
		// The width is unbounded so BoxLayout stretches the rule across the column. The height is
		// capped so extra vertical space never goes to a rule.
		line.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
		return left(line);
	}

	private static JPanel column() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		return p;
	}

	private static JPanel line() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setOpaque(false);
		return p;
	}

	/** Aligned left in a BoxLayout; a panel is wrapped in a {@link FitPanel}. */
	private static <T extends JComponent> JComponent left(T c) {
		c.setAlignmentX(LEFT_ALIGNMENT);
		// Only panels are wrapped. Other components get the left alignment and are returned as
		// they are.
		if (!(c instanceof JPanel)) return c;
		JPanel shelf = new FitPanel(new BorderLayout());
		shelf.setAlignmentX(LEFT_ALIGNMENT);
		shelf.add(c);
		return shelf;
	}

	/** Route card: a 9% tint of the accent and an accent border when selected, a dark fill
	 * and a faint border otherwise. */
	private final class Card extends JPanel {
		private static final long serialVersionUID = 1L;
		private final boolean selected;

		Card(boolean selected) {
			this.selected = selected;
			setOpaque(false);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D d = (Graphics2D) g.create();
			try {
				d.setColor(selected ? Theme.alpha(
						accent, .09) : new Color(0, 0, 0, 85));
				d.fillRect(0, 0, getWidth(), getHeight());
				d.setColor(selected ? accent : Theme.alpha(
						theme.text, .16));
				d.setStroke(new BasicStroke(selected ? 1.6f : 1));
				// The size minus one keeps the right and bottom edges inside the component's
				// bounds.
				d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			} finally {
				d.dispose();
			}
		}
	}

	/** The close cross in the head row, in the accent while hovered. */
	private final class Cross implements javax.swing.Icon {
		@Override
		public void paintIcon(Component c, Graphics graphics, int x, int y) {
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				// Hover is read from the button's rollover state, which works only because
				// rollover is turned on for the close button.
				boolean hover = c instanceof AbstractButton b && b.getModel().isRollover();
				g.setColor(hover ? accent : Theme.alpha(
						theme.text, .8));
				g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// The cross runs from 1.5 to 15.5 in a 17 px icon. This leaves room for the round
				// caps of the 1.6 px stroke.
				g.draw(new Line2D.Double(x + 1.5, y + 1.5, x + 15.5, y + 15.5));
				g.draw(new Line2D.Double(x + 15.5, y + 1.5, x + 1.5, y + 15.5));
			} finally {
				g.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return 17;
		}

		@Override
		public int getIconHeight() {
			return 17;
		}
	}
}
