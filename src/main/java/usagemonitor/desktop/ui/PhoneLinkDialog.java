package usagemonitor.desktop.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import usagemonitor.core.link.OurRelay;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.RelayProtocol;
import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.link.DeviceRegistry;
import usagemonitor.desktop.link.PhoneLink;
import usagemonitor.desktop.ui.look.DarkStyle;
import usagemonitor.desktop.ui.look.Theme;

/**
 * The phone link window: an undecorated overlay over the main window, translucent where the screen supports it.
 * Its content scrolls inside a [PhoneLinkFrame]. The mutable state lives here; the stateless [PhoneLinkView]
 * renders it, and every button calls [Actions].
 */
final class PhoneLinkDialog extends JDialog {

  private final AppCore core;
  private final PhoneLink link;
  private final Timer ticker;
  /** Pairing code shown on screen right now, if any; the panel needs the whole offer to render it. */
  private PairingLink shown;
  /** Device count when the code was shown; a grown list means the phone got in. */
  private int devicesWhenShown;
  /** One line explaining the last action in the user's own terms, shown in the panel. */
  private String note;

  /**
   * The scroll pane around the panel, kept so a rebuild can restore the scroll position instead of jumping to
   * the top.
   */
  private JScrollPane scroll;

  /** Asks the caller to re-send the details after a details setting changed. */
  private final Runnable resend;

  /** The app toolbar's height: the frame is centered below it. */
  static final int TOP_STRIP = 40;

  /**
   * With no resend action, a details change is saved and shown but not sent again.
   */
  PhoneLinkDialog(JFrame owner, AppCore core, PhoneLink link) {
    this(owner, core, link, () -> {
    });
  }

  PhoneLinkDialog(JFrame owner, AppCore core, PhoneLink link, Runnable resend) {
    // Modeless, so the main window stays usable while this one is open.
    super(owner, "Phone link", false);
    this.core = core;
    this.link = link;
    this.resend = resend;
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    setUndecorated(true);
    // A background with alpha below 255 throws on a screen without per-pixel translucency, so the
    // clear background is only set where it is supported.
    if (getGraphicsConfiguration().getDevice()
            .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
      setBackground(new Color(0, 0, 0, 0));
    }
    // Escape goes through setVisible, so hiding this way also stops the ticker and cancels a shown
    // offer.
    getRootPane().registerKeyboardAction(e -> setVisible(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Once a second, so relative times and expiring offers stay current.
    ticker = new Timer(1000, event -> tick());
    // Builds and packs first, so place can read the real width and height.
    rebuild();
    // Position after the first pack, when the size is known.
    place(owner);
  }

  /**
   * Centers the frame over the owner's content area: below the toolbar strip and right of the sidebar (read off
   * the sidebar's rendered bounds), never past the owner's top-left corner. An owner that is not showing falls
   * back to the platform's placement.
   */
  private void place(JFrame owner) {
    if (owner == null || !owner.isShowing()) {
      setLocationRelativeTo(owner); // nothing visible to center over; the platform owns the placement
      return;
    }
    Point ownerAt = owner.getLocationOnScreen();
    int left = 0;
    for (Component descendant : everything(owner.getContentPane())) {
      if (descendant instanceof Sidebar && descendant.isShowing()) {
        // The sidebar's right edge in owner coordinates is where the content area starts. With no
        // showing sidebar it stays 0.
        left = SwingUtilities.convertPoint(descendant, descendant.getWidth(), 0, owner).x;
        break;
      }
    }
    // The top inset covers the owner's title bar, so the strip is measured from the content's top.
    int top = owner.getInsets().top + TOP_STRIP;
    // Example: an owner at x 100, 1000 wide, with the sidebar edge at 200 and a dialog 500 wide
    // gives 100 + 200 + (1000 - 200 - 500) / 2 = 450.
    int panelLeft = ownerAt.x + left + (owner.getWidth() - left - getWidth()) / 2;
    int panelTop = ownerAt.y + top + (owner.getHeight() - top - getHeight()) / 2;
    // Never above or left of the owner's own corner.
    setLocation(Math.max(ownerAt.x, panelLeft), Math.max(ownerAt.y, panelTop));
  }

  /** Every component under a container, at any depth. */
  private static List<Component> everything(Container root) {
    List<Component> all = new ArrayList<>();
    // Depth-first, each parent before its children.
    for (Component child : root.getComponents()) {
      all.add(child);
      if (child instanceof Container inside) {
        all.addAll(everything(inside));
      }
    }
    return all;
  }

  void open() {
    rebuild();
    // Re-place every opening: the owner may have moved since.
    if (getOwner() instanceof JFrame frame) {
      place(frame);
    }
    setVisible(true);
    toFront();
    ticker.start();
  }

  @Override
  public void setVisible(boolean visible) {
    // Every way of hiding passes here: the close button (HIDE_ON_CLOSE), Escape and the panel's
    // close action.
    super.setVisible(visible);
    if (!visible) {
      ticker.stop();
      // An offer no one can see must not sit usable.
      if (shown != null) {
        link.cancelPairing();
        shown = null;
      }
    }
  }

  /** Called from the link when state changes outside our own actions. */
  void changed() {
    if (isVisible()) {
      tick();
    }
  }

  /** Refreshes the window and notes an offer that ended on its own. */
  private void tick() {
    // An offer that is no longer open ended on its own. Only a device count above the one recorded
    // when it was shown counts as a pairing.
    if (shown != null && !link.pairingOpen()) {
      note = devices().size() > devicesWhenShown ? "Phone paired." : "The code expired or was used up.";
      shown = null;
    }
    rebuild();
  }

  private List<DeviceRegistry.Device> devices() {
    try {
      return link.devices();
    } catch (IOException ex) {
      return List.of(); // an unreadable list must not break the window
    }
  }

  private void rebuild() {
    KeepFocus.over(getRootPane(), this::build);
  }

  private void build() {
    PhoneLinkView view = new PhoneLinkView(link.wanted(), link.running(), link.listening(), link.connections(),
            link.discovering(), devices(), shown, note, ZoneId.systemDefault(), link.tunnel(), link.mailbox(),
            link.mailboxState())
            .withBluetooth(link.bluetoothAvailable(), link.bluetooth(), link.bluetoothState())
            .withDetails(core.shareDetails(), core.hideDetailNames())
            .withRelayScripts(link.relayScripts(), link.relayScriptsState())
            .withPcName(core.pcName())
            .withAway(core.away(), core.route(), core.ownTunnel(), core.ownRelay());
    // Read before the scroll pane is replaced, since the new one starts at the top.
    int scrollTop = scroll == null ? 0 : scroll.getVerticalScrollBar().getValue();
    Theme theme = Ask.theme();
    scroll = scrolled(new PhoneLinkPanel(view, actions(), theme));
    PhoneLinkFrame frame = new PhoneLinkFrame(theme, scroll, this);
    setContentPane(frame); // new content, new style: the done stamp must not carry over
    getRootPane().putClientProperty("darkStyle.done", null);
    DarkStyle.apply(getRootPane(), theme);
    frame.clear();
    // The content's preferred height, capped under the owner's height (at least 300); no cap without an owner
    // height.
    int cap = getOwner() != null && getOwner().getHeight() != 0 ? getOwner().getHeight() - 80 : Integer.MAX_VALUE;
    Dimension want = frame.getPreferredSize();
    frame.setPreferredSize(new Dimension(want.width, Math.min(want.height, Math.max(300, cap))));
    pack();
    frame.revalidate();
    frame.repaint();
    // After the pack, restore the previous scroll position.
    SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(scrollTop));
  }

  /**
   * The panel inside a scroller whose column header is the panel's head strip, so the title never scrolls away.
   */
  static JScrollPane scrolled(PhoneLinkPanel panel) {
    JComponent head = panel.takeHead();
    JScrollPane pane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    pane.setColumnHeaderView(head);
    // Not opaque, so the frame's own background shows behind the head strip.
    pane.getColumnHeader().setOpaque(false);
    return pane;
  }

  /** One step of a settings change that may fail with an I/O error. */
  private interface Step { void run() throws IOException; }

  private void applyTunnel(String address) {
    applyOutside(() -> {
      core.setOwnTunnel(address);
      // Clearing the address leaves the route as it was.
      if (address != null) {
        core.setRoute(AppCore.Route.OWN); // an own address selects the own route
      }
    }, this::applyRoute);
  }

  /** Hands the core's current relay and tunnel to the link. */
  private void applyRoute() throws IOException {
    link.setMailbox(core.relay());
    link.setTunnel(core.tunnel());
  }

  /** An address that names our relay selects that route; anything else is the user's own relay. */
  private void applyRelay(String address) {
    applyOutside(() -> {
      // Our relay's address only switches the route; the stored own relay stays as it was.
      if (address != null && OurRelay.is(address)) {
        core.setRoute(AppCore.Route.OURS);
        return;
      }
      core.setOwnRelay(address);
      if (address != null) {
        core.setRoute(AppCore.Route.OWN);
      }
    }, this::applyRoute);
  }

  private void applyAway(boolean on) {
    applyOutside(() -> core.setAway(on), this::applyRoute);
  }

  private void applyRouteChoice(AppCore.Route route) {
    applyOutside(() -> core.setRoute(route), this::applyRoute);
  }

  private void applyBluetooth(boolean on) {
    applyOutside(() -> core.setBluetooth(on), () -> link.setBluetooth(on));
  }

  /** Turning scripts through the relay on asks for confirmation first, every time. */
  private void applyRelayScripts(boolean on) {
    // Anything but OK, including closing the dialog, counts as no. Turning scripts off needs no
    // confirmation.
    if (on && Ask.showConfirmDialog(this, wrapped("Let your paired phones turn the scripts you allowed on and "
            + "off through your relay, from anywhere? Anyone holding one of those phones unlocked could do it "
            + "too. You can turn this off here at any time, and unpairing a phone stops it for that phone."),
            "Scripts through your relay", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
            != JOptionPane.OK_OPTION) {
      rebuild(); // the checkbox stays where it was
      return;
    }
    note = null;
    try {
      core.setRelayScripts(on);
    } catch (IOException ex) {
      note = "The setting could not be saved; it applies until the app closes.";
    }
    // The link follows the choice even when saving failed, which is what the note promises for
    // this session.
    link.setRelayScripts(on);
    rebuild();
  }

  /** Applies a details setting, then asks for the details to be sent again. */
  private void applyDetails(Step change) {
    note = null;
    try {
      change.run();
    } catch (IOException ex) {
      note = "The setting could not be saved; it applies until the app closes.";
    }
    // The details go out again even if the save failed, since the setting still applies for this
    // session.
    resend.run();
    rebuild();
  }

  /**
   * Applies a setting that changes how the link is reached: saves it, cancels an open pairing offer (its code
   * carries the old endpoint), then restarts the link, noting each failure.
   */
  private void applyOutside(Step apply, Step restart) {
    note = null; // a stale note must not outlive the change it remarked on
    try {
      apply.run();
    } catch (IOException ex) {
      note = "The setting could not be saved; it applies until the app closes.";
    }
    if (shown != null) {
      link.cancelPairing();
      shown = null;
    }
    try {
      restart.run();
    } catch (IOException ex) {
      // A restart failure replaces a save failure in the note; only the last one is shown.
      note = "The phone link could not restart. Check that no other program uses its port.";
    }
    rebuild();
  }

  /** A one-line text box on the app's look. Null means the user canceled; empty text is an answer (clear it). */
  private String askAddress(String question, Object description, String current) {
    Object answer = Ask.showInputDialog(this, description, question, JOptionPane.PLAIN_MESSAGE, null, null,
            current == null ? "" : current);
    // Stripped, so blank input comes back empty and means clear.
    return answer == null ? null : answer.toString().strip();
  }

  /**
   * The dialogs' long explanations as HTML message text, so they wrap at a fixed width. `&` `<` `>` are escaped
   * so the text shows as written.
   */
  static String wrapped(String text) {
    // & is escaped first; escaping it after < would turn &lt; into &amp;lt;.
    return "<html><div style='width:420px'>"
            + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            + "</div></html>";
  }

  private PhoneLinkPanel.Actions actions() {
    return new PhoneLinkPanel.Actions() {
      @Override
      public void setOn(boolean want) {
        note = null;
        try {
          core.setPhoneLink(want);
        } catch (IOException ex) {
          note = "The setting could not be saved; it applies until the app closes.";
        }
        if (want) {
          try {
            link.start();
          } catch (IOException ex) {
            note = "No private network found yet. The link starts when there is one.";
          }
        } else {
          link.stop();
          shown = null; // an offer for a switched-off link has no place
        }
        rebuild();
      }

      @Override
      public void pair() {
        note = null;
        // Recorded before the offer goes out, so a phone that pairs right away still grows the
        // count past it.
        devicesWhenShown = devices().size();
        shown = link.offerPairing();
        rebuild();
      }

      @Override
      public void cancelPairing() {
        link.cancelPairing();
        shown = null;
        note = null;
        rebuild();
      }

      @Override
      public void copyLink() {
        if (shown != null) {
          Toolkit.getDefaultToolkit().getSystemClipboard()
                  .setContents(new StringSelection(shown.toUri()), null);
          note = "Link copied. It works once and expires with the code.";
          rebuild();
        }
      }

      @Override
      public void setTunnel() {
        Object answer = Ask.showInputDialog(PhoneLinkDialog.this,
                wrapped("Optional, for reaching this PC from outside your home. If you run your own tunnel "
                        + "or port forward (for example an SSH or Cloudflare TCP tunnel), point it at "
                        + "127.0.0.1 and the port shown in the status on this PC, and enter "
                        + "the address phones should use, as host:port. Stintmon then also listens on "
                        + "127.0.0.1, which only programs on this PC can reach. Nothing "
                        + "else is opened. This option uses your own tunnel. To use our relay instead, "
                        + "choose 'Our relay' above. A VPN such as Tailscale needs no tunnel: its addresses are already used."),
                "Your own tunnel", JOptionPane.PLAIN_MESSAGE, null, null,
                core.ownTunnel() == null ? "" : core.ownTunnel());
        if (answer == null) {
          return;
        }
        String address = answer.toString().strip();
        // Blank clears the tunnel. Anything else must be host:port, not a relay address, and short
        // enough to fit in the pairing code; otherwise nothing changes and only the note says why.
        if (address.isEmpty()) {
          applyTunnel(null);
        } else if (PairingLink.isAddress(address) && !RelayProtocol.isRelay(address)
                && address.length() <= PhoneLink.MAX_TUNNEL_LENGTH) {
          applyTunnel(address);
        } else {
          note = "That is not a host:port address (for example my-pc.example.net:443), "
                  + "or it is too long for the pairing code.";
          rebuild();
        }
      }

      @Override
      public void setPcName() {
        Object answer = Ask.showInputDialog(PhoneLinkDialog.this,
                wrapped("Shown on your phone. Don't use your real name."),
                "Name shown on your phone", JOptionPane.PLAIN_MESSAGE, null, null, core.pcName());
        if (answer == null) {
          return;
        }
        note = null;
        try {
          // Stored as typed; the link then gets the name read back from the core, not the raw
          // answer.
          core.setPcName(answer.toString());
        } catch (IOException ex) {
          note = "The setting could not be saved; it applies until the app closes.";
        }
        link.setPcName(core.pcName());
        rebuild();
      }

      @Override
      public void clearTunnel() {
        applyTunnel(null);
      }

      @Override
      public void setRelay() {
        String id;
        try {
          // The relay ID is shown in the dialog, so without it the dialog is not opened.
          id = link.relayId();
        } catch (IOException ex) {
          note = "This PC's link key could not be read or made.";
          rebuild();
          return;
        }
        JTextField idView = new JTextField(id);
        idView.setEditable(false); // selectable for copying, but not editable
        idView.setName("relayId");
        String address = askAddress("Your own relay",
                new Object[] {wrapped("Optional, for reaching this PC from outside your home without opening "
                        + "anything on it. Run Stintmon's relay on a server you control (java -jar "
                        + "stintmon-desktop.jar relay --hosts hosts.txt), put this PC's relay ID below in "
                        + "that hosts file, and enter the relay's address as host:port. Paired phones learn "
                        + "the relay by themselves the next time they reach this PC directly (on the same "
                        + "Wi-Fi, say), with no new pairing. This PC then leaves the latest numbers there, sealed for each "
                        + "paired phone, with a short outgoing connection each time, and the phone fetches "
                        + "them when it cannot reach this PC. The relay only passes encrypted bytes along "
                        + "and keeps the latest copy for a short time: it cannot read the numbers or pair "
                        + "phones, and phones cannot turn scripts on or off through it. A relay replaces a tunnel."),
                    "This PC's relay ID (not a secret):", idView,
                    "Relay address (host:port):"},
                core.ownRelay());
        if (address == null) {
          return;
        }
        // Same rules as the tunnel, with the relay's own length limit.
        if (address.isEmpty()) {
          applyRelay(null);
        } else if (PairingLink.isAddress(address) && !RelayProtocol.isRelay(address)
                && address.length() <= PhoneLink.MAX_RELAY_LENGTH) {
          applyRelay(address);
        } else {
          note = "That is not a host:port address (for example my-pc.example.net:443), "
                  + "or it is too long for the pairing code.";
          rebuild();
        }
      }

      @Override
      public void setBluetooth(boolean on) {
        applyBluetooth(on);
      }

      @Override
      public void setShareDetails(boolean on) {
        applyDetails(() -> core.setShareDetails(on));
      }

      @Override
      public void setHideDetailNames(boolean on) {
        applyDetails(() -> core.setHideDetailNames(on));
      }

      @Override
      public void setRelayScripts(boolean on) {
        applyRelayScripts(on);
      }

      @Override
      public void clearRelay() {
        applyRelay(null);
      }

      @Override
      public void setAway(boolean on) {
        applyAway(on);
      }

      @Override
      public void setRoute(AppCore.Route route) {
        applyRouteChoice(route);
      }

      @Override
      public void close() {
        setVisible(false);
      }

      @Override
      public void lost(DeviceRegistry.Device device) {
        if (Ask.showConfirmDialog(PhoneLinkDialog.this, PhoneLinkView.lostQuestion(device),
                "Lost phone", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                == JOptionPane.OK_OPTION) {
          try {
            // markLost returning false means the phone was already unpaired, and the note says so
            // instead of the lost-phone message.
            note = link.markLost(device.id) ? PhoneLinkView.lostDone(device)
                    : device.name + " is no longer paired.";
          } catch (IOException ex) {
            note = device.name + " was cut off, but the phone list could not be saved, so it may be listed "
                    + "again after a restart. Try again.";
          }
          rebuild();
        }
      }

      @Override
      public void unpair(DeviceRegistry.Device device) {
        if (Ask.showConfirmDialog(PhoneLinkDialog.this, PhoneLinkView.unpairQuestion(device),
                "Unpair", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                == JOptionPane.OK_OPTION) {
          try {
            link.revoke(device.id);
            note = device.name + " was unpaired.";
          } catch (IOException ex) {
            note = device.name + " was disconnected and unpaired, but the phone list could not be saved, so "
                    + "it may be listed again after a restart. Try unpairing again.";
          }
          rebuild();
        }
      }
    };
  }
}
