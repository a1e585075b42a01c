package usagemonitor.desktop.ui;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import usagemonitor.android.logic.PhoneAlerts;
import usagemonitor.core.Light;
import usagemonitor.desktop.spending.SpendBudgets;
import usagemonitor.desktop.spending.SpendWords;
import usagemonitor.desktop.view.DisplayState;
import usagemonitor.desktop.view.Texts;

/** The platform tray controller, or nothing where there is no tray. */
final class TrayController {

    private final TrayIcon icon;
    private final CheckboxMenuItem demo = new CheckboxMenuItem("Demo mode");

    private Light shownLight;

    /**
     * The menu's entries in order, which is also the order the icon builds them in; "-" stands for
     * the separator.
     *
     * @param skipStart whether the skip entry is listed
     * @return the visible entries, top to bottom
     */
    static List<String> items(boolean skipStart) {
        final List<String> items = new ArrayList<>();
        items.add("Open");
        items.add("Demo mode");
        items.add("Phone link...");
        if (skipStart) {
            items.add("Skip remaining startup scripts this time");
        }
        // Must stay in step with the add order in install, which builds the menu without reading
        // this list.
        items.addAll(List.of("About", "-", "Quit"));
        return items;
    }

    private TrayController(final TrayIcon icon) {
        this.icon = icon;
    }

    /**
     * @return a controller, or {@code null} on a system with no tray or where adding the icon fails
     */
    static TrayController install(final Runnable onOpen, final Consumer<Boolean> onDemo,
            final Runnable onPhone, final Runnable onSkipStart, final BooleanSupplier canSkip,
            final Runnable onAbout, final Runnable onQuit) {
        if (!SystemTray.isSupported()) {
            return null;
        }
        // The tray icon takes an AWT popup menu, not a Swing one.
        final PopupMenu menu = new PopupMenu();

        final MenuItem itemOpen = new MenuItem("Open");
        itemOpen.addActionListener(e -> onOpen.run());
        menu.add(itemOpen);

        final MenuItem itemAbout = new MenuItem("About");
        final MenuItem itemQuit = new MenuItem("Quit");
        final TrayIcon icon = new TrayIcon(LightIcon.image(null, 32), "Stintmon", menu);
        final TrayController controller = new TrayController(icon);
        // onDemo receives the new state. show() sets the state directly, and AWT does not fire
        // item events for setState, so refreshing does not call back into onDemo.
        controller.demo.addItemListener(e -> onDemo.accept(controller.demo.getState()));
        menu.add(controller.demo);
        final MenuItem itemPhone = new MenuItem("Phone link...");
        itemPhone.addActionListener(e -> onPhone.run());
        menu.add(itemPhone);
        // The skip entry exists only when onSkipStart is given. canSkip is then read, so it must
        // be non-null too.
        MenuItem itemSkip = null;
        if (onSkipStart != null) {
            itemSkip = new MenuItem("Skip remaining startup scripts this time");
            itemSkip.addActionListener(e -> onSkipStart.run());
            menu.add(itemSkip);
        }
        itemAbout.addActionListener(e -> onAbout.run());
        menu.add(itemAbout);
        menu.addSeparator();
        itemQuit.addActionListener(e -> onQuit.run());
        menu.add(itemQuit);

        icon.setImageAutoSize(true);
        icon.addActionListener(e -> onOpen.run());
        if (itemSkip != null) {
            final MenuItem item = itemSkip;
            // Recomputed as the menu opens: the answer can change without this menu being involved,
            // and TrayIcon has no open event of its own.
            item.setEnabled(canSkip.getAsBoolean());
            icon.addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    item.setEnabled(canSkip.getAsBoolean());
                }
            });
        }
        try {
            // Nothing is in the tray until this succeeds. On AWTException the built menu is just
            // dropped and null returned.
            SystemTray.getSystemTray().add(icon);
            return controller;
        } catch (final AWTException e) {
            return null;
        }
    }

    /** Refreshes the icon colour, tooltip and toggle from the same facts the window shows. */
    void show(final DisplayState state) {
        final Light light = state.worstLight();
        // The image is rebuilt only when the light changes. shownLight starts null, matching the
        // image the icon was created with.
        if (light != shownLight) {
            shownLight = light;
            icon.setImage(LightIcon.image(light, 32));
        }
        icon.setToolTip(Texts.tooltip(state));
        demo.setState(state.demo);
    }

    /** Shows a phone alert in the tray's notification bubble. */
    void toast(final PhoneAlerts.Alert alert) {
        icon.displayMessage(alert.title(), alert.text(),
            alert.loud() ? TrayIcon.MessageType.WARNING : TrayIcon.MessageType.INFO);
    }

    /** A spending-limit alert: a warning from level 100 on, information below it. */
    void spending(final SpendBudgets.Due due) {
        icon.displayMessage(SpendWords.alertTitle(due.provider()),
            SpendWords.alertText(due.provider(), due.level()),
            due.level() >= 100 ? TrayIcon.MessageType.WARNING : TrayIcon.MessageType.INFO);
    }

    void note(final String text) {
        icon.displayMessage("Stintmon", text, TrayIcon.MessageType.INFO);
    }

    void remove() {
        SystemTray.getSystemTray().remove(icon);
    }
}
