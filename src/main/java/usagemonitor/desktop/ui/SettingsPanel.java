/*
 * Builds the settings screen as a header over a vertical column of cards, each holding one group
 * of controls. The constructor always builds the theme and reduce-motion cards, adds a
 * background-picture card and a caller-supplied component when those are present, and puts the
 * column in the centre. Later add methods append further cards and revalidate; addStartup is the
 * exception and inserts its card at the top. Controls hand each choice to a caller callback, and
 * where that callback is a predicate that returns false the control is set back to its earlier
 * state. The keysChanged field links the key card to the budget rows, so a key change refreshes
 * budgets once the spending card exists.
 */
package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import usagemonitor.core.Appearance;
import usagemonitor.core.ContextFill;
import usagemonitor.desktop.providers.Provider;
import usagemonitor.desktop.spending.SpendBudgets;
import usagemonitor.desktop.spending.SpendWords;
import usagemonitor.desktop.ui.look.DropList;
import usagemonitor.desktop.ui.look.FitPanel;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.Toggle;
import usagemonitor.desktop.ui.look.WrapLabel;
import usagemonitor.desktop.ui.look.WrapRow;

/**
 * Settings: the look of the app, plus the optional cards the caller adds below it.
 */
final class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept for the add methods and card(), which build controls after construction; transient so
	 * the panel's serialized form skips it.
	 */
	private final transient Theme theme;
	/**
	 * Created in the field initializer, so it exists before the constructor body fills it and
	 * later add methods append to it.
	 */
	private final JPanel body = column();

	SettingsPanel(Theme theme, Appearance appearance, Consumer<Appearance> onChange) {
		// No extra component and no picture chooser, so neither the background card nor an extra
		// card is shown.
		this(theme, appearance, onChange, null);
	}

	SettingsPanel(Theme theme, Appearance appearance, Consumer<Appearance> onChange, JComponent extra) {
		// Passing null for onChooseImage means the background card is never built.
		this(theme, appearance, onChange, extra, null, false);
	}

	SettingsPanel(Theme theme, Appearance appearance, Consumer<Appearance> onChange, JComponent extra,
			Runnable onChooseImage, boolean hasImage) {
		super(new BorderLayout(0, 16));
		this.theme = theme;
		// In the neon theme the panel is left non-opaque so whatever is painted behind it shows
		// through; the classic theme fills with backgroundBottom.
		setOpaque(!theme.neon);
		setBackground(theme.backgroundBottom);
		setBorder(BorderFactory.createEmptyBorder(22, 24, 24, 24));

		JPanel head = column();
		head.add(left(label(KICKER, "kicker", theme.neon ? theme.accent(0) : theme.textDim, Font.BOLD, 11f)));
		head.add(left(label(TITLE, "title", theme.text, Font.BOLD, 24f)));
		add(head, BorderLayout.NORTH);

		GlassCard look = card();
		look.add(left(label("Appearance", null, theme.text, Font.BOLD, 15f)));
		look.add(Box.createVerticalStrut(8));
		look.add(left(label("Theme", null, theme.text, Font.BOLD, 13.5f)));
		look.add(Box.createVerticalStrut(6));
		ButtonGroup looks = new ButtonGroup();
		// One radio per Look value, all in one ButtonGroup so only one stays selected; the default
		// look gets " (default)" after its label.
		for (Appearance.Look option : Appearance.Look.values()) {
			JRadioButton radio = new JRadioButton(option.label
					+ (option == Appearance.DEFAULT.look ? " (default)" : ""));
			radio.setName("look:" + option.code);
			radio.setOpaque(false);
			radio.setForeground(theme.text);
			radio.setFont(Theme.font(Font.BOLD, 13f));
			radio.setSelected(appearance.look == option);
			radio.getAccessibleContext().setAccessibleDescription(option == Appearance.Look.NEON ? NEON_DETAIL : CLASSIC_DETAIL);
			// The comparison uses the Appearance given to the constructor, so clicking the look
			// that was active when the panel was built sends nothing.
			radio.addActionListener(e -> {
				if (appearance.look != option) {
					onChange.accept(appearance.withLook(option));
				}
			});
			looks.add(radio);
			look.add(left(radio));
			// The 26-pixel left inset lines the description up with the radio's text rather than
			// its circle.
			JLabel meta = wrap(option == Appearance.Look.NEON ? NEON_DETAIL : CLASSIC_DETAIL, null, theme.textDim);
			meta.setBorder(BorderFactory.createEmptyBorder(0, 26, 6, 0));
			look.add(left(meta));
		}
		body.add(left(look));
		body.add(Box.createVerticalStrut(12));

		GlassCard motionCard = card();
		Toggle motion = new Toggle(theme, "Reduce motion");
		motion.setName("reduceMotion");
		motion.setSelected(appearance.reduceMotion);
		// Every click sends the toggle's new state, with no rollback path.
		motion.addActionListener(e -> onChange.accept(appearance.withReduceMotion(motion.isSelected())));
		JPanel motionRow = new JPanel(new BorderLayout(12, 0));
		motionRow.setOpaque(false);
		JPanel motionText = column();
		motionText.add(left(label("Reduce motion", null, theme.text, Font.BOLD, 13f)));
		motionText.add(left(wrap(MOTION_DETAIL, null, theme.textDim)));
		motionRow.add(motionText, BorderLayout.CENTER);
		// A right-aligned FlowLayout keeps the toggle at its preferred size instead of letting
		// BorderLayout.EAST stretch it to the row's height.
		JPanel motionSwitch = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		motionSwitch.setOpaque(false);
		motionSwitch.add(motion);
		motionRow.add(motionSwitch, BorderLayout.EAST);
		motionCard.add(left(motionRow));
		body.add(left(motionCard));

		// The background card needs both the neon theme and a way to pick an image; with either
		// missing, it is left out.
		if (theme.neon && onChooseImage != null) {
			body.add(Box.createVerticalStrut(12));
			body.add(left(image(appearance, onChange, onChooseImage, hasImage)));
		}

		if (extra != null) {
			body.add(Box.createVerticalStrut(12));
			// The extra component is added as is, not through left(), so only its alignment is set
			// here to line it up with the other cards.
			extra.setAlignmentX(LEFT_ALIGNMENT);
			body.add(extra);
		}
		add(body, BorderLayout.CENTER);
	}


	static final String KICKER = "SETTINGS";
	static final String TITLE = "Look and tiles";
	static final String NEON_DETAIL = "A dark panel over a rainy night city, glowing edges, and a color of its own for each account.";
	static final String CLASSIC_DETAIL = "The calm graphite look.";
	static final String MOTION_DETAIL = "Stops the rain and the flicker of the rings. Nothing moves on its own.";
	static final String CITY_DETAIL = "The rainy night city, drawn by the app.";
	static final String OWN_DETAIL = "A picture from this computer, dimmed so the text stays readable. "
			+ "It is kept in the app's folder and never sent anywhere.";
	static final String STARTUP_DETAIL = "Starts Stintmon in the tray when you sign in, so the "
			+ "scripts set to \"Run when Stintmon starts\" run after every restart. "
			+ "It adds one entry for your account only; no administrator is needed.";
	/**
	 * Shown in place of STARTUP_DETAIL when addStartup gets Startup.UNAVAILABLE.
	 */
	static final String STARTUP_UNAVAILABLE = "Available when Stintmon runs from its .jar file on Windows.";
	/**
	 * Shown in the amber note under the toggle after the apply predicate returns false.
	 */
	static final String STARTUP_REFUSED = "Windows did not take the change. Nothing else was touched.";

	/** Whether the Windows sign-in toggle can be offered at all, and where it currently stands. */
	enum Startup { ON, OFF, UNAVAILABLE }

	/** Puts the Windows sign-in row at the top of the settings. */
	void addStartup(Startup state, Predicate<Boolean> apply) {
		GlassCard card = card();
		Toggle toggle = new Toggle(theme, "Start with Windows");
		toggle.setName("startWithWindows");
		toggle.setSelected(state == Startup.ON);
		// UNAVAILABLE leaves the toggle off and disabled, so apply is never called in that state.
		toggle.setEnabled(state != Startup.UNAVAILABLE);
		// A single space keeps the empty note one line tall, so the card does not change height
		// when a message appears.
		JLabel status = wrap(" ", "startupNote", theme.amber);
		toggle.addActionListener(e -> {
			boolean want = toggle.isSelected();
			// apply gets the state the user asked for. If it returns false, the toggle goes back
			// to the opposite; for example, turning it on while apply refuses leaves it off and
			// shows STARTUP_REFUSED.
			if (apply.test(want)) {
				status.setText(" ");
			} else {
				toggle.setSelected(!want);
				status.setText(STARTUP_REFUSED);
			}
		});
		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);
		JPanel text = column();
		text.add(left(label("Start with Windows", null, theme.text, Font.BOLD, 13f)));
		text.add(left(wrap(state == Startup.UNAVAILABLE ? STARTUP_UNAVAILABLE : STARTUP_DETAIL,
				"startupDetail", theme.textDim)));
		text.add(left(status));
		row.add(text, BorderLayout.CENTER);
		JPanel sw = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		sw.setOpaque(false);
		sw.add(toggle);
		row.add(sw, BorderLayout.EAST);
		card.add(left(row));
		// Index 0 and 1 put the card and its gap above the appearance card; a second call would
		// stack the newer card above the first.
		body.add(left(card), 0);
		body.add(Box.createVerticalStrut(12), 1);
		// The card may be added after the panel is already on screen, so layout is redone.
		body.revalidate();
	}

	void addContextLimit(Long effectiveTokens, boolean learned, Predicate<String> applyLimit,
			Predicate<Boolean> applyMeter, Consumer<Consumer<String>> scan) {
		body.add(Box.createVerticalStrut(12));
		// Passes scan through, so the card gets the "Find it for me..." button whenever scan is
		// not null.
		body.add(left(contextLimitCard(effectiveTokens, learned, applyLimit, applyMeter, scan)));
		body.revalidate();
	}

	/** The same card without the scan button. */
	GlassCard contextLimitCard(Long effective, boolean learned, Predicate<String> applyLimit,
			Predicate<Boolean> applyMeter) {
		// A null scan takes the branch that places the field alone, without the button row.
		return contextLimitCard(effective, learned, applyLimit, applyMeter, null);
	}

	GlassCard contextLimitCard(Long effectiveTokens, boolean learned, Predicate<String> applyLimit,
			Predicate<Boolean> applyMeter, Consumer<Consumer<String>> scan) {
		GlassCard card = card();
		card.setName("contextLimit");
		card.add(left(label("Your auto-compact window (optional)", null, theme.text, Font.BOLD, 13f)));
		// The field starts with the tokens text ContextFill makes for the current value, or empty
		// when there is none; it is sized for 10 columns.
		JTextField field = new JTextField(
				effectiveTokens == null ? "" : ContextFill.tokens(effectiveTokens), 10);
		field.setName("compactWindow");
		field.getAccessibleContext().setAccessibleName("Your auto-compact window (optional)");
		// JTextField grows to the width of the panel; a settings field does not.
		field.setMaximumSize(field.getPreferredSize());
		JLabel status = wrap(" ", "compactWindowNote", theme.amber);
		// applyLimit both judges and applies the text. Because commit runs on Enter and again on
		// focus loss, one edit can reach applyLimit twice, so it has to accept repeats.
		Runnable commit = () -> {
			boolean valid = applyLimit.test(field.getText());
			// For example, "abc" makes applyLimit return false and shows this hint, while a later
			// accepted value clears it back to a blank line.
			status.setText(valid ? " " : "Not a size. Try 300k, 1M or 300000.");
		};
		field.addActionListener(e -> commit.run());
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit.run();
			}
		});
		if (scan != null) {
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
			row.setOpaque(false);
			row.add(field);
			JButton find = Ghost.style(new JButton("Find it for me..."), theme);
			find.setName("compactScan");
			// scan gets a callback; whatever text it hands back is put in the field and committed
			// exactly as if the user had typed it.
			find.addActionListener(e -> scan.accept(tokens -> {
				field.setText(tokens);
				commit.run();
			}));
			row.add(find);
			// The row is capped like the field, so the button stays next to the field instead of
			// spreading across the card.
			row.setMaximumSize(row.getPreferredSize());
			card.add(left(row));
		} else {
			card.add(left(field));
		}
		card.add(left(wrap("Type it as 300k, 1M or 300000. Used only where no Claude Code settings file sets one.",
				"compactWindowHelp", theme.textDim)));
		card.add(left(status));
		card.add(Box.createVerticalStrut(8));
		card.add(left(label("The context meter uses:", null, theme.text, Font.BOLD, 13f)));
		JComboBox<String> meter = new DropList(theme,
				"Where it last compacted (exact)", "Your auto-compact setting");
		meter.setName("meterUses");
		meter.getAccessibleContext().setAccessibleName("The context meter uses:");
		// Index 0 is the last-compaction choice and index 1 is the setting choice; learned selects
		// index 1.
		meter.setSelectedIndex(learned ? 1 : 0);
		// As with the field above: a combo box grows to the panel width without a cap.
		meter.setMaximumSize(meter.getPreferredSize());
		// The last accepted choice, so a refused change can be rolled back.
		int[] last = {meter.getSelectedIndex()};
		meter.addActionListener(e -> {
			int chosen = meter.getSelectedIndex();
			// Rolling back with setSelectedIndex fires this listener again with the old index, and
			// this early return turns that second call into a no-op.
			if (chosen == last[0]) {
				return;
			}
			// applyMeter gets true only for the auto-compact setting choice. A refusal restores
			// the last accepted index, which also keeps last in step with what is shown.
			if (applyMeter.test(chosen == 1)) {
				last[0] = chosen;
			} else {
				meter.setSelectedIndex(last[0]);
			}
		});
		card.add(left(meter));
		return card;
	}

	// The minute choices the lock combo offers; a value not listed here shows as 5 minutes.
	static final int[] LOCK_MINUTES = {1, 5, 15, 30, 60};

	/** Puts the app-lock row under the other toggles, with the minutes choice nested beneath. */
	void addAppLock(boolean enabled, int minutes, Predicate<Boolean> setEnabled,
			IntConsumer setMinutes) {
		GlassCard card = card();
		Toggle toggle = new Toggle(theme, "App lock");
		toggle.setName("appLock");
		toggle.setSelected(enabled);
		toggle.addActionListener(e -> {
			boolean want = toggle.isSelected();
			if (!setEnabled.test(want)) {
				toggle.setSelected(!want);
			}
		});
		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);
		JPanel text = column();
		text.add(left(label("App lock", null, theme.text, Font.BOLD, 13f)));
		text.add(left(wrap("Asks for a PIN when you open Stintmon after the minutes you pick. "
				+ "The PIN stays on this PC only, kept as a salted slow hash, and is never sent "
				+ "anywhere. There is no recovery service: if you forget it, quit the app, "
				+ "delete app-lock.json from the app's data folder and set a new one.",
				"appLockDetail", theme.textDim)));
		row.add(text, BorderLayout.CENTER);
		JPanel sw = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		sw.setOpaque(false);
		sw.add(toggle);
		row.add(sw, BorderLayout.EAST);
		card.add(left(row));
		// One line, smaller than the row above it: "Lock after", the minutes, "away".
		String[] labels = new String[LOCK_MINUTES.length];
		// Defaults to index 1, which is 5 minutes. A stored value such as 10, which is not in
		// LOCK_MINUTES, shows "5 minutes", but setMinutes is not called until the user picks.
		int shown = 1;
		for (int i = 0; i < LOCK_MINUTES.length; i++) {
			// Only the value 1 takes the singular: 1 gives "1 minute", and 15 gives "15 minutes".
			labels[i] = LOCK_MINUTES[i] + (LOCK_MINUTES[i] == 1 ? " minute" : " minutes");
			if (LOCK_MINUTES[i] == minutes) {
				shown = i;
			}
		}
		JComboBox<String> combo = new DropList(theme, labels);
		combo.setName("appLockMinutes");
		combo.getAccessibleContext().setAccessibleName("Lock after");
		// The selection is set before the listener is attached, so filling the combo never calls
		// setMinutes.
		combo.setSelectedIndex(shown);
		// Sends the minute value looked up by index, not the index itself; there is no rollback
		// for this choice.
		combo.addActionListener(e -> setMinutes.accept(LOCK_MINUTES[combo.getSelectedIndex()]));
		JPanel after = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		after.setOpaque(false);
		after.add(label("Lock after", null, theme.text, Font.PLAIN, 12f));
		after.add(combo);
		after.add(label("away", null, theme.text, Font.PLAIN, 12f));
		card.add(Box.createVerticalStrut(8));
		card.add(left(after));
		body.add(Box.createVerticalStrut(12));
		body.add(left(card));
		body.revalidate();
	}

	/** Adds the provider-key management card below the existing settings sections. */
	void addOwnKeys(Function<Provider, String> entry, Predicate<Provider> add, Consumer<Provider> remove,
			BooleanSupplier removeAll) {
		GlassCard card = card();
		card.add(left(label("Own API keys", null, theme.text, Font.BOLD, 15f)));
		card.add(Box.createVerticalStrut(6));
		card.add(left(wrap("Use an API key you made on the provider's own site: your own key, or your "
				+ "company's key with its permission. Don't pool or rotate keys. Chat subscriptions "
				+ "can't be read this way, only API use. Stintmon only reads usage and cost with this "
				+ "key. It never changes your account or uses the AI model. Use a read-only key where "
				+ "the provider offers one. Some admin keys can change or delete things in your "
				+ "organization, so keep an admin key private. The key stays on this PC, sealed by "
				+ "Windows for your account, and goes only to that provider. Remove a key here at any "
				+ "time, and revoke it at the provider if a device is lost. Stored only on this PC, "
				+ "never sent to us; estimates can be wrong; you're responsible for your provider's "
				+ "terms and charges. Stintmon is for adults (18+).",
				"ownKeysNote", theme.textDim)));
		JButton removeAllButton = Ghost.style(new JButton("Remove all keys"), theme);
		removeAllButton.setName("ownKeysRemoveAll");
		// One refresh runnable per provider row; update runs them all so each row re-reads its key
		// state from entry.
		List<Runnable> rows = new ArrayList<>();
		Runnable update = () -> {
			for (Runnable r : rows) {
				r.run();
			}
			// Enabled only while some provider has a key stored.
			boolean stored = false;
			for (Provider p : Provider.values()) {
				// entry returning non-null counts as a stored key, so a single provider with a key
				// is enough to enable the button.
				stored |= entry.apply(p) != null;
			}
			removeAllButton.setEnabled(stored);
			// Lets the budget rows follow the key change.
			keysChanged.run();
		};
		for (Provider provider : Provider.values()) {
			JLabel stateLabel = label("", "ownKey:" + provider.name(), theme.textDim, Font.PLAIN, 12f);
			JButton save = Ghost.style(new JButton(), theme);
			save.setName("ownKeyAdd:" + provider.name());
			JButton delete = Ghost.style(new JButton("Remove"), theme);
			delete.setName("ownKeyRemove:" + provider.name());
			rows.add(() -> {
				String saved = entry.apply(provider);
				// The row text and both buttons follow whether entry has anything for this
				// provider: "No key" with "Add key", or "Key " plus that text with "Replace key"
				// and Remove enabled.
				stateLabel.setText(saved == null ? "No key" : "Key " + saved);
				save.setText(saved == null ? "Add key" : "Replace key");
				delete.setEnabled(saved != null);
			});
			card.add(Box.createVerticalStrut(8));
			card.add(left(providerRow(
					label(provider.label, "ownKeyName:" + provider.name(), theme.text, Font.BOLD, 13f),
					stateLabel, save, delete)));
			save.addActionListener(e -> {
				// The rows are refreshed only when add reports success; on false, nothing on the
				// card changes.
				if (add.test(provider)) {
					update.run();
				}
			});
			delete.addActionListener(e -> {
				// remove returns nothing, so the rows are always refreshed afterwards to show
				// whatever state it left.
				remove.accept(provider);
				update.run();
			});
		}
		removeAllButton.addActionListener(e -> {
			if (removeAll.getAsBoolean()) {
				update.run();
			}
		});
		// The buttons were created without text, so this first run fills in every label and the
		// enabled states.
		update.run();
		card.add(Box.createVerticalStrut(10));
		card.add(left(removeAllButton));
		body.add(Box.createVerticalStrut(12));
		body.add(left(card));
		body.revalidate();
	}

	/**
	 * One provider line: the name and its state, then the two actions on the right.
	 * Shared by the key rows and the budget rows.
	 */
	private JPanel providerRow(JLabel name, JLabel value, JButton primary, JButton secondary) {
		JPanel row = new JPanel(new WrapRow(6));
		row.setOpaque(false);
		JPanel text = column();
		text.add(left(name));
		text.add(left(value));
		row.add(text);
		// A fixed 12-pixel gap between the name and state text and the action buttons.
		row.add(Box.createHorizontalStrut(12));
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		actions.setOpaque(false);
		actions.add(primary);
		actions.add(secondary);
		// primary comes first and secondary second, so callers pass the set/add action before
		// Remove.
		row.add(WrapRow.right(actions));
		return row;
	}

	/** Adds the per-provider budget card at the end of the settings. */
	void addSpending(Spending spending) {
		// Building the card also points keysChanged at its rows, so key changes made later refresh
		// these budgets.
		GlassCard card = spendingCard(spending);
		body.add(Box.createVerticalStrut(12));
		body.add(left(card));
		body.revalidate();
	}

	/** Refreshes the rows that depend on the stored keys. */
	void keysChecked() {
		// Before spendingCard has run this calls the initial empty runnable and does nothing.
		keysChanged.run();
	}

	/** Refreshes the budget rows; does nothing until the spending card is built. */
	private Runnable keysChanged = () -> {};

	GlassCard spendingCard(Spending spending) {
		GlassCard card = card();
		card.add(left(label("API spending alerts", "spendTitle", theme.text, Font.BOLD, 15f)));
		card.add(Box.createVerticalStrut(6));
		card.add(left(wrap("Set a monthly budget, and Stintmon tells you on this PC when the cost your "
				+ "provider reports reaches 50%, 75%, 90% and 100% of it, while Stintmon is running. "
				+ "It doesn't stop or limit spending: for that, set a limit on the provider's own site. "
				+ "Figures come from your provider's cost reports, can be delayed, and can be wrong or "
				+ "incomplete. The month is counted in UTC. The budget stays on this PC and is never "
				+ "sent anywhere.",
				"spendNote", theme.textDim)));
		java.util.List<Runnable> spendRows = new java.util.ArrayList<>();
		// Only the providers listed in SpendBudgets.PROVIDERS get a budget row, not every Provider
		// value.
		for (Provider provider : SpendBudgets.PROVIDERS) {
			JLabel state = label("", "spend:" + provider.name(), theme.textDim, Font.PLAIN, 12f);
			JButton change = Ghost.style(new JButton(), theme);
			change.setName("spendSet:" + provider.name());
			JButton remove = Ghost.style(new JButton("Remove"), theme);
			remove.setName("spendRemove:" + provider.name());
			Runnable refresh = () -> {
				Long budget = spending.budget(provider);
				// If canRead is false, the row says to add an admin key even when a budget is
				// stored. Otherwise a null budget reads "No budget", and any other value is worded
				// by SpendWords.
				state.setText(!spending.canRead(provider) ? "Add an admin key first."
						: budget == null ? "No budget" : SpendWords.budget(budget));
				change.setText(budget == null ? "Set budget" : "Change budget");
				// Setting a budget needs canRead, while Remove depends only on a stored budget, so
				// an existing budget can still be removed without a readable key.
				change.setEnabled(spending.canRead(provider));
				remove.setEnabled(budget != null);
			};
			change.addActionListener(e -> {
				spending.ask(provider);
				// The row is refreshed whatever ask did, so a cancelled prompt leaves the row as
				// it was.
				refresh.run();
			});
			remove.addActionListener(e -> {
				spending.remove(provider);
				refresh.run();
			});
			spendRows.add(refresh);
			card.add(Box.createVerticalStrut(8));
			card.add(left(providerRow(label(provider.label, "spendName:" + provider.name(),
					theme.text, Font.BOLD, 13f), state, change, remove)));
		}
		// Replaces the runnable, so only the rows of the most recently built spending card follow
		// key changes.
		keysChanged = () -> spendRows.forEach(Runnable::run);
		// Fills the empty labels and button texts right after the rows are made.
		keysChanged.run();
		return card;
	}

	/** Adds the local delete-all action to the settings surface. */
	void addDeleteAll(Runnable removeEverything) {
		GlassCard card = card();
		card.add(left(label("Delete all data", null, theme.text, Font.BOLD, 15f)));
		card.add(Box.createVerticalStrut(4));
		card.add(left(wrap(DELETE_ALL_DETAIL, "deleteAllDetail", theme.textDim)));
		card.add(Box.createVerticalStrut(10));
		JButton button = Ghost.style(new JButton("Delete all Stintmon data\u2026"), theme);
		button.setName("deleteAll");
		// The button hands straight to the caller; any confirmation step belongs to that runnable.
		button.addActionListener(e -> removeEverything.run());
		card.add(left(button));
		body.add(Box.createVerticalStrut(12));
		body.add(left(card));
		body.revalidate();
	}

	static final String DELETE_ALL_DETAIL = "Removes everything this app keeps on this PC, puts "
			+ "back your earlier statusLine, unpairs your phones, and quits. It asks first.";

	static final String STATUS_FILE_LABEL = "Local status file";
	static final String STATUS_FILE_DETAIL = "Keeps a small file on this computer with what the tray "
			+ "shows: each account's name you chose, percents, reset times and lights, and each "
			+ "session's number, light and percent. Nothing is sent anywhere. Other programs you run "
			+ "on this computer can read it, and what they do with it is up to them.";
	static final String STATUS_FILE_SHOW = "Show the file";

	/** The switch for the status file, and the button that shows it. */
	void addStatusFile(boolean enabled, Predicate<Boolean> apply, Runnable show) {
		GlassCard card = card();
		Toggle toggle = new Toggle(theme, STATUS_FILE_LABEL);
		toggle.setName("statusFile");
		toggle.setSelected(enabled);
		JButton open = Ghost.style(new JButton(STATUS_FILE_SHOW), theme);
		open.setName("statusFileShow");
		// Enabled only while the switch is on.
		open.setEnabled(enabled);
		open.addActionListener(e -> show.run());
		toggle.addActionListener(e -> {
			boolean want = toggle.isSelected();
			if (!apply.test(want)) {
				toggle.setSelected(!want);
			}
			// Read after any rollback, so the button follows the state that was actually kept; a
			// refused switch-on leaves the button disabled.
			open.setEnabled(toggle.isSelected());
		});
		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);
		JPanel text = column();
		text.add(left(label(STATUS_FILE_LABEL, null, theme.text, Font.BOLD, 13f)));
		text.add(left(wrap(STATUS_FILE_DETAIL, "statusFileDetail", theme.textDim)));
		row.add(text, BorderLayout.CENTER);
		JPanel sw = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		sw.setOpaque(false);
		sw.add(toggle);
		row.add(sw, BorderLayout.EAST);
		card.add(left(row));
		card.add(Box.createVerticalStrut(8));
		card.add(left(open));
		body.add(Box.createVerticalStrut(12));
		body.add(left(card));
		body.revalidate();
	}

	/** The switch for the status page check, with what it sends said in the card. */
	void addOutage(boolean enabled, Predicate<Boolean> apply) {
		GlassCard card = card();
		Toggle toggle = new Toggle(theme, "Check Claude's status page");
		toggle.setName("outageCheck");
		toggle.setSelected(enabled);
		toggle.addActionListener(e -> {
			boolean want = toggle.isSelected();
			// A false result from apply puts the toggle back, so it only shows states the caller
			// accepted.
			if (!apply.test(want)) {
				toggle.setSelected(!want);
			}
		});
		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);
		JPanel text = column();
		text.add(left(label("Check Claude's status page", null, theme.text, Font.BOLD, 13f)));
		text.add(left(wrap("About every 10 minutes while Stintmon is open, it asks "
				+ "status.claude.com for its public summary. That site sees your IP address and the "
				+ "time, under its own privacy policy. Off by default.", "outageDetail", theme.textDim)));
		row.add(text, BorderLayout.CENTER);
		JPanel sw = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		sw.setOpaque(false);
		sw.add(toggle);
		row.add(sw, BorderLayout.EAST);
		card.add(left(row));
		body.add(Box.createVerticalStrut(12));
		body.add(left(card));
		body.revalidate();
	}

	/** What the budget rows need from the app. */
	interface Spending {
		/**
		 * False disables the Set or Change budget button and replaces the budget text with the
		 * admin key hint.
		 */
		boolean canRead(Provider provider);
		/**
		 * Null means no budget is set; the row then offers "Set budget" and disables Remove.
		 */
		Long budget(Provider provider);
		/**
		 * Called from the budget button; the row re-reads budget and canRead afterwards.
		 */
		void ask(Provider provider);
		/**
		 * Called from the Remove button, which is enabled only while budget returns non-null.
		 */
		void remove(Provider provider);
	}

	private GlassCard image(Appearance appearance, Consumer<Appearance> onChange, Runnable onChooseImage,
			boolean hasImage) {
		GlassCard look = card();
		look.add(left(label("Background", null, theme.text, Font.BOLD, 15f)));
		look.add(Box.createVerticalStrut(6));
		ButtonGroup group = new ButtonGroup();
		// Two radios: false is the drawn city and true is the user's own picture, matched against
		// ownPicture.
		for (boolean own : new boolean[]{false, true}) {
			JRadioButton radio = new JRadioButton(own ? "My own picture" : "The drawn city (default)");
			radio.setName(own ? "background:own" : "background:city");
			radio.setOpaque(false);
			radio.setForeground(theme.text);
			radio.setFont(Theme.font(Font.BOLD, 13f));
			radio.setSelected(appearance.ownPicture == own);
			radio.getAccessibleContext().setAccessibleDescription(own ? OWN_DETAIL : CITY_DETAIL);
			radio.addActionListener(e -> {
				// The check is against the Appearance given to the constructor, so picking the
				// option that was active then sends nothing.
				if (appearance.ownPicture == own) {
					return;
				}
				// Choosing your own picture with no image stored runs the chooser instead of
				// changing the appearance; any later change is left to what the chooser does.
				if (own && !hasImage) {
					onChooseImage.run();
				} else {
					onChange.accept(appearance.withOwnPicture(own));
				}
			});
			group.add(radio);
			look.add(left(radio));
			JLabel detail = wrap(own ? OWN_DETAIL : CITY_DETAIL, null, theme.textDim);
			detail.setBorder(BorderFactory.createEmptyBorder(0, 26, 6, 0));
			look.add(left(detail));
		}
		JButton choose = Ghost.style(new JButton(hasImage ? "Choose another picture\u2026" : "Choose picture\u2026"), theme);
		choose.setName("choosePicture");
		choose.addActionListener(e -> onChooseImage.run());
		// The 26-pixel horizontal gap that FlowLayout puts before the first component indents the
		// button to match the radio descriptions.
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 26, 0));
		row.setOpaque(false);
		row.add(choose);
		look.add(left(row));
		return look;
	}

	private GlassCard card() {
		GlassCard card = new GlassCard(theme, null, 16);
		// A vertical BoxLayout stacks each card's contents top to bottom in the order they are
		// added.
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		return card;
	}

	private static JPanel column() {
		// A transparent vertical BoxLayout panel, used for the body, the header and each block of
		// row text.
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		return p;
	}

	private static JLabel label(String text, String name, Color color, int style, float size) {
		JLabel label = new JLabel(text);
		// Only a non-null name is set through setName; labels without one keep the default name.
		if (name != null) {
			label.setName(name);
		}
		label.setFont(Theme.font(style, size));
		label.setForeground(color);
		return label;
	}

	/**
	 * Same as label but builds a WrapLabel, always with the 12-point plain font used for detail
	 * text.
	 */
	private static JLabel wrap(String text, String name, Color color) {
		JLabel label = new WrapLabel(text);
		if (name != null) {
			label.setName(name);
		}
		label.setFont(Theme.font(Font.PLAIN, 12f));
		label.setForeground(color);
		return label;
	}

	private static Component left(JComponent component) {
		// BoxLayout lines children up by alignmentX, so every child is set to left alignment here.
		component.setAlignmentX(LEFT_ALIGNMENT);
		// Non-panel components are returned as they are. Panels go inside a left-aligned FitPanel
		// with a BorderLayout, where the panel fills the wrapper's centre.
		if (!(component instanceof JPanel)) {
			return component;
		}
		JPanel wrapper = new FitPanel(new BorderLayout());
		wrapper.setAlignmentX(LEFT_ALIGNMENT);
		wrapper.add(component);
		return wrapper;
	}
}
