package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager2;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import usagemonitor.desktop.ui.look.Gauge;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.StillCaret;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.OverviewFacts;
import usagemonitor.desktop.view.Texts;

/**
 * The overview's focus card: the session that needs attention, why, its share of the 5-hour
 * window and a Details button.
 */
final class FocusPanel {

  /** The card's fixed width, scaled with the text size. */
  static final int WIDTH = TextSize.px(300);

  private FocusPanel() {}

  /** Tells that folder names stay on this PC. */
  static final String PC_ONLY = "Folder names show on this PC only; a phone gets a number instead.";

  static GlassCard of(Theme theme, OverviewFacts.Focus focus, long now,
      StatePanel.Actions actions) {
    return of(theme, focus, now, actions, true);
  }

  /**
   * Builds the card; a null focus gives a "Nothing needs you" card, with an explaining sentence
   * when glossed is true.
   */
  static GlassCard of(Theme theme, OverviewFacts.Focus focus, long now,
      StatePanel.Actions actions, boolean glossed) {
    GlassCard card = new GlassCard(theme, null, 18);
    card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
    card.setName("focus");
    // Starts at the fixed width; fixWidth sets the real height once the content is in
    card.setPreferredSize(new Dimension(WIDTH, 10));

    if (focus == null) {
      card.add(left(label("Nothing needs you", "focusNone", theme.text, Font.BOLD, 16f)));
      if (glossed) {
        card.add(Box.createVerticalStrut(6));
        card.add(left(text(theme, "No session has a problem, waits for you or has "
                + "used anything in this 5-hour window.", "focusNoneText", theme.textDim)));
      }
      card.setPreferredSize(null);
      fixWidth(card);
      return card;
    }

    // A switch expression over the enum must cover every value, so a new reason fails to compile
    // until it gets a colour.
    Color accent = switch (focus.why()) {
      case PROBLEM -> theme.red;
      case WAITING -> theme.amber;
      case TOP -> theme.violet;
    };
    card.accent(accent);
    card.add(left(label(focus.why().label.toUpperCase(Locale.ROOT),
        "focusWhy", accent, Font.BOLD, 11.5f)));
    card.add(Box.createVerticalStrut(4));
    card.add(left(PlainText.of(
        label(focus.session().label, "focusName", theme.text, Font.BOLD, 19f))));
    // A time of 0 or less means the activity time is not known.
    String active = focus.session().lastActivityMillis > 0L
        ? Texts.ago(focus.session().lastActivityMillis, now) : "unknown";
    card.add(left(PlainText.of(label(focus.account().alias + " · last active " + active,
        "focusWhere", theme.textDim, Font.PLAIN, 12.5f))));
    card.add(Box.createVerticalStrut(12));

    JPanel detail = new JPanel(new BorderLayout(14, 0));
    detail.setOpaque(false);
    // No 5-hour limit means no share of it, so no gauge
    if (!focus.account().fiveHour.noLimit()) {
      // A session that has used nothing gets NaN rather than 0% as its share.
      double share = focus.session().tokens5h <= 0.0 ? Double.NaN
          : focus.session().sharePct(focus.account().tokens5h);
      Gauge gauge = new Gauge(theme, share, "of 5-hour", 96);
      JPanel gaugeBox = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      gaugeBox.setOpaque(false);
      gaugeBox.add(gauge);
      detail.add(gaugeBox, BorderLayout.WEST);
    }
    detail.add(text(theme, focus.session().reason, "focusReason", theme.text),
        BorderLayout.CENTER);
    card.add(left(detail));
    card.add(Box.createVerticalStrut(14));

    JButton details = Ghost.style(new JButton("Details…"), theme);
    details.setName("focusDetails");
    details.addActionListener(event -> actions.sessionDetails(focus.account(), focus.session()));
    card.add(left(details));
    card.add(Box.createVerticalStrut(10));
    card.add(left(text(theme, PC_ONLY, "focusPcOnly", theme.textFaint)));

    card.setPreferredSize(null);
    fixWidth(card);
    return card;
  }

  /**
   * Fixes the card at {@link #WIDTH} and lets it grow down: the text wraps to fit that width and
   * the preferred height follows from it.
   */
  private static void fixWidth(GlassCard card) {
    card.setPreferredSize(null);
    // The tall height leaves room so nothing is squeezed vertically while the wrapped heights are
    // worked out.
    card.setSize(WIDTH, Short.MAX_VALUE);
    // A first pass gives the text areas their wrapped widths; only after that do the rows
    // have honest preferences
    for (int i = 0; i < 3; i++) {
      invalidateAll(card);
      layOut(card);
    }
    // Invalidated again so getPreferredSize recomputes from the wrapped widths instead of a cached
    // size.
    invalidateAll(card);
    Dimension preferred = card.getPreferredSize();
    card.setPreferredSize(new Dimension(WIDTH, preferred.height));
    // Also a maximum, so layouts do not stretch the card wider
    card.setMaximumSize(new Dimension(WIDTH, Integer.MAX_VALUE));
  }

  private static void layOut(Container container) {
    container.doLayout();
    for (Component child : container.getComponents()) {
      if (child instanceof Container container1) layOut(container1);
    }
  }

  private static void invalidateAll(Container container) {
    container.invalidate();
    // invalidateLayout drops sizes that layouts such as BoxLayout cache. invalidate alone would
    // leave those stale.
    if (container.getLayout() instanceof LayoutManager2 layout2) layout2.invalidateLayout(container);
    for (Component child : container.getComponents()) {
      if (child instanceof Container container1) invalidateAll(container1);
    }
  }

  private static JLabel label(String text, String name, Color color, int style, float size) {
    JLabel label = new JLabel(text);
    label.setName(name);
    label.setFont(Theme.font(style, size));
    label.setForeground(color);
    return label;
  }

  /** Read-only text that wraps to the card's width instead of pushing it wider. */
  private static JTextArea text(Theme theme, String messageText, String name, Color color) {
    JTextArea text = new JTextArea(messageText);
    text.setName(name);
    text.setEditable(false);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    text.setOpaque(false);
    text.setBorder(BorderFactory.createEmptyBorder());
    text.setFont(Theme.font(Font.PLAIN, 12.5f));
    text.setForeground(color);
    text.setSelectionColor(Theme.alpha(theme.violet, 0.45));
    // A small column count keeps the preferred width low so the text wraps within the card
    text.setColumns(18);
    // Not focusable, so Tab skips these passages.
    text.setFocusable(false);
    text.setCaret(new StillCaret());
    return text;
  }

  private static Component left(JComponent component) {
    component.setAlignmentX(Component.LEFT_ALIGNMENT);
    return component;
  }
}
