/*
 * Lets the user pick export settings for the history: range, optional custom days, grouping,
 * accounts, format and BOM, with a live preview. Each control builds a new HistoryExport.Choice
 * that copies the current one with one field changed. pick then passes it through
 * HistoryExport.fit, reports it to the changed callback and rebuilds every child component. Save
 * hands the current choice to the save callback, while Close and Escape run close.
 * getPreferredSize measures the panel at a fixed width so that wrapped text gets its full height.
 */
package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import usagemonitor.android.logic.HistoryCsv;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.text.HistoryExport;
import usagemonitor.desktop.history.PcExport;
import usagemonitor.desktop.ui.look.DropList;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.Theme;

/** The export history chooser: range, grouping, accounts and format, with a preview and save. */
final class ExportPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /** The width the panel lays itself out at. */
  static final int W = 640;

  private final transient Theme theme;
  private final transient HistoryNumbers numbers;
  private final transient List<String> aliases;
  private final transient ZoneId zone;
  private final transient Consumer<HistoryExport.Choice> changed;
  private final transient Consumer<HistoryExport.Choice> save;
  private final transient Runnable close;

  /**
   * Replaced only through pick or the constructor, and always after HistoryExport.fit, so build
   * reads a fitted choice.
   */
  private transient HistoryExport.Choice choice;

  ExportPanel(Theme theme, HistoryNumbers numbers, List<String> aliases,
      HistoryExport.Choice initial, ZoneId zone,
      Consumer<HistoryExport.Choice> changed, Consumer<HistoryExport.Choice> save,
      Runnable close) {
    this.theme = theme;
    this.numbers = numbers;
    // The list is copied, so later changes to the caller's list do not shift the account labels.
    this.aliases = List.copyOf(aliases);
    this.zone = zone;
    this.changed = changed;
    this.save = save;
    this.close = close;
    // The initial choice is fitted before the first build, so the controls show values that fit
    // these numbers.
    this.choice = HistoryExport.fit(numbers, initial);
    setName("exportHistory");
    setOpaque(false);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(22, 32, 24, 28));
    // Escape runs the same close callback as the Close button.
    StartConfirm.onEscape(this, close);
    build();
  }

  /** The current choice. */
  HistoryExport.Choice choice() {
    return choice;
  }

  private void pick(HistoryExport.Choice next) {
    // The order matters: fit first, then notify, then rebuild, because which rows exist depends on
    // the choice (CUSTOM adds From and To, CSV adds the BOM tick, and the group list depends on
    // the span).
    choice = HistoryExport.fit(numbers, next);
    changed.accept(choice);
    build();
    revalidate();
    repaint();
  }

  @Override
  public Dimension getPreferredSize() {
    // Lays out at W until the height stops changing (at most four passes), so wrapped text gets
    // the height it needs at that width
    int height = super.getPreferredSize().height;
    // For example, if the first measure is 300 and laying out at 640 by 300 gives 340, a second
    // pass runs at 340; if that also gives 340, the loop stops.
    for (int pass = 0; pass < 4; pass++) {
      setSize(W, height);
      StartConfirm.layoutTree(this);
      StartConfirm.invalidateTree(this);
      int next = super.getPreferredSize().height;
      if (next == height) break;
      height = next;
    }
    return new Dimension(W, height);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    StartConfirm.paintPanel(graphics, getWidth(), getHeight());
  }

  private void build() {
    removeAll();
    // Each handler below captures this local choice from build time, while Save reads the field at
    // click time.
    HistoryExport.Choice choice = this.choice;
    add(StartConfirm.left(
        StartConfirm.label("Export history", "exportTitle", theme.text(Font.BOLD, 21), theme.text)));
    add(Box.createVerticalStrut(14));

    HistoryExport.Span[] spans = HistoryExport.Span.values();
    String[] spanLabels = new String[spans.length];
    for (int i = 0; i < spans.length; i++) spanLabels[i] = spans[i].label;
    // Labels follow enum order, so the selected index is the span's ordinal and spans[index] maps
    // a pick back.
    row("Range", list("exportRange", "Range", spanLabels, choice.span().ordinal(),
        index -> pick(new HistoryExport.Choice(spans[index], choice.from(), choice.to(),
            choice.group(), choice.accounts(), choice.format(), choice.bom()))));

    if (choice.span() == HistoryExport.Span.CUSTOM) {
      List<LocalDate> days = PcExport.days(numbers, zone);
      String[] dayLabels = days.stream().map(LocalDate::toString).toArray(String[]::new);
      // A missing bound defaults to the first or last day that PcExport.days lists.
      LocalDate from = choice.from() == null ? days.get(0) : choice.from();
      LocalDate to = choice.to() == null ? days.get(days.size() - 1) : choice.to();
      // A date not in the list gives indexOf -1, which is clamped to the first day.
      row("From", list("exportFrom", "From", dayLabels, Math.max(0, days.indexOf(from)),
          index -> pick(new HistoryExport.Choice(choice.span(), days.get(index), to,
              choice.group(), choice.accounts(), choice.format(), choice.bom()))));
      row("To", list("exportTo", "To", dayLabels, Math.max(0, days.indexOf(to)),
          index -> pick(new HistoryExport.Choice(choice.span(), from, days.get(index),
              choice.group(), choice.accounts(), choice.format(), choice.bom()))));
    }

    // The available groups depend on the span. A group not in the list gives -1, and list() clamps
    // that to the first item.
    List<HistoryExport.Group> groups = HistoryExport.groups(numbers, choice.span());
    row("Group by", list("exportGroup", "Group by",
        groups.stream().map(g -> g.label).toArray(String[]::new),
        groups.indexOf(choice.group()),
        index -> pick(new HistoryExport.Choice(choice.span(), choice.from(), choice.to(),
            groups.get(index), choice.accounts(), choice.format(), choice.bom()))));

    // Shown only when there is more than one account. Item 0 means all accounts (an empty list),
    // and item i means account i - 1.
    if (numbers.accounts.size() > 1) {
      String[] accountLabels = new String[aliases.size() + 1];
      accountLabels[0] = "All accounts";
      for (int i = 0; i < aliases.size(); i++) accountLabels[i + 1] = aliases.get(i);
      // For example, accounts [2] selects item 3; an empty list or a list of several accounts
      // shows All accounts.
      int selected = choice.accounts().size() == 1 ? choice.accounts().get(0) + 1 : 0;
      row("Accounts", list("exportAccounts", "Accounts", accountLabels, selected,
          index -> pick(new HistoryExport.Choice(choice.span(), choice.from(), choice.to(),
              choice.group(),
              index == 0 ? List.of() : List.of(index - 1), choice.format(), choice.bom()))));
    }

    HistoryExport.Format[] formats = HistoryExport.Format.values();
    String[] formatLabels = new String[formats.length];
    for (int i = 0; i < formats.length; i++) formatLabels[i] = formats[i].label;
    row("Format", list("exportFormat", "Format", formatLabels, choice.format().ordinal(),
        index -> pick(new HistoryExport.Choice(choice.span(), choice.from(), choice.to(),
            choice.group(), choice.accounts(), formats[index], choice.bom()))));

    // The BOM option only applies to CSV, so the tick exists only for that format.
    if (choice.format() == HistoryExport.Format.CSV) {
      JCheckBox bom = StartConfirm.tick(theme, "Excel-friendly (UTF-8 with BOM)",
          "exportExcel", theme.text(Font.PLAIN, 14));
      bom.setSelected(choice.bom());
      bom.addActionListener(event -> pick(new HistoryExport.Choice(choice.span(),
          choice.from(), choice.to(), choice.group(), choice.accounts(), choice.format(),
          bom.isSelected())));
      add(StartConfirm.left(bom));
      add(Box.createVerticalStrut(8));
    }

    add(Box.createVerticalStrut(6));
    add(StartConfirm.left(
        StartConfirm.label("Preview", "exportPreviewTitle",
            theme.text(Font.BOLD, 12), theme.textDim)));
    add(Box.createVerticalStrut(6));
    // The preview is computed again on every rebuild, so it always matches the choice shown.
    String preview = PcExport.preview(numbers, aliases, choice, zone);
    JTextArea previewArea = StartConfirm.wrapped(preview, "exportPreview",
        theme.text(Font.PLAIN, 12), theme.textDim);
    // Screen readers get a name and a spoken form of the preview
    previewArea.getAccessibleContext().setAccessibleName("Preview");
    previewArea.getAccessibleContext()
        .setAccessibleDescription(HistoryCsv.previewSpoken(preview));
    add(StartConfirm.left(previewArea));
    add(Box.createVerticalStrut(12));
    add(StartConfirm.left(StartConfirm.wrapped(
        "Saves a file where you choose. Stintmon doesn't receive it. Anyone you share it "
            + "with can see these numbers and your account names.",
        "exportNote", theme.text(Font.PLAIN, 13), theme.textDim)));
    add(Box.createVerticalStrut(12));

    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    actions.setOpaque(false);
    JButton saveButton = Ghost.style(new JButton("Save"), theme);
    saveButton.setName("exportSave");
    saveButton.getAccessibleContext()
        .setAccessibleDescription("Saves a file where you choose. Stintmon doesn't receive it. "
            + "Anyone you share it with can see these numbers and your account names.");
    // Reads this.choice when clicked rather than the local copy, so Save uses the latest fitted
    // choice.
    saveButton.addActionListener(event -> save.accept(this.choice));
    JButton closeButton = Ghost.style(new JButton("Close"), theme);
    closeButton.setName("exportClose");
    closeButton.addActionListener(event -> close.run());
    actions.add(saveButton);
    actions.add(Box.createHorizontalStrut(14));
    actions.add(closeButton);
    add(StartConfirm.left(actions));
  }

  private void row(String name, JComponent control) {
    JPanel line = new JPanel(new BorderLayout(12, 0));
    line.setOpaque(false);
    JLabel label = StartConfirm.label(name, null, theme.text(Font.PLAIN, 14), theme.text);
    label.setLabelFor(control);
    // A fixed label width of 110 lines the controls up across the rows.
    label.setPreferredSize(new Dimension(110, label.getPreferredSize().height));
    line.add(label, BorderLayout.WEST);
    // Keeps the control at its own size instead of stretching it across the row
    JPanel wrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    wrap.setOpaque(false);
    wrap.add(control);
    line.add(wrap, BorderLayout.CENTER);
    add(StartConfirm.left(line));
    add(Box.createVerticalStrut(8));
  }

  private JComboBox<String> list(String componentName, String accessibleName,
      String[] items, int selected, IntConsumer picked) {
    JComboBox<String> combo = new DropList(theme, items);
    combo.setName(componentName);
    combo.getAccessibleContext().setAccessibleName(accessibleName);
    // -1 is clamped to 0. The listener is added after this call, so the initial selection does not
    // fire a pick.
    combo.setSelectedIndex(Math.max(0, selected));
    // Picking the item that is already chosen does nothing
    combo.addActionListener(event -> {
      // Compares against the clamped starting index, so picking the item already shown does not
      // rebuild the panel.
      if (combo.getSelectedIndex() >= 0 && combo.getSelectedIndex() != Math.max(0, selected)) {
        picked.accept(combo.getSelectedIndex());
      }
    });
    return combo;
  }
}
