package usagemonitor.desktop.app;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import usagemonitor.android.logic.PhoneAlerts;
import usagemonitor.android.logic.PhoneView;
import usagemonitor.core.NotifyPrefs;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.scripts.ScriptList;

/**
 * Alerts on the PC, from the same {@link PhoneAlerts} engine the phone runs: the same threshold
 * rules and the same once-per-limit memory.
 *
 * <p>Two things are watched here: the accounts in a reading, and the scripts through {@link
 * PhoneAlerts#scripts(ScriptList, NotifyPrefs, long)}.
 *
 * <p>When a message is withheld by a quiet hour it is kept, not dropped.
 */
public final class PcAlerts {

  private final PhoneAlerts engine;
  /**
   * Set by the first non-null payload only. Scripts alone never prime the engine.
   */
  private boolean primed;
  private List<PhoneAlerts.Alert> held = List.of();

  public PcAlerts() {
    this(true);
  }

  /** @param live passed to the engine. */
  PcAlerts(boolean live) {
    engine = new PhoneAlerts(live);
  }

  /**
   * What to put on the screen now, remembering what a quiet hour held back.
   *
   * <p>On the first reading the accounts only prime the engine, so what is already past is not
   * announced.
   */
  public synchronized List<PhoneAlerts.Alert> check(
      LinkPayload payload,
      ScriptList scripts,
      NotifyPrefs prefs,
      long now,
      ZoneId zone,
      boolean paired) {
    Result result = checkAll(payload, scripts, prefs, now, zone, paired);
    // Replaced on every check rather than added to, so it holds only what the latest check
    // withheld.
    held = result.held();
    return result.show();
  }

  /** Whether the first reading has been taken. */
  public synchronized boolean primed() {
    return primed;
  }

  /** What the quiet hour held back on the last check. */
  public synchronized List<PhoneAlerts.Alert> lastHeld() {
    return held;
  }

  /**
   * What to put on the screen now, and what a quiet hour holds back. During a quiet hour everything
   * is held rather than dropped.
   */
  public synchronized Result checkAll(
      LinkPayload payload,
      ScriptList scripts,
      NotifyPrefs prefs,
      long now,
      ZoneId zone,
      boolean paired) {
    List<PhoneAlerts.Alert> found = new ArrayList<>();
    if (payload != null) {
      // It was read from the folder a moment ago, so it counts as connected and current.
      PhoneView view = PhoneView.of(PhoneView.Conn.CONNECTED, payload, now, now);
      if (primed) {
        found.addAll(engine.check(view, prefs, now, zone, paired));
      } else {
        // Counted as read, so a limit already past a threshold is not announced at start.
        engine.prime(view, prefs, now, zone, paired);
        primed = true;
      }
    }
    if (scripts != null) {
      // Script alerts are checked from the very first call. Priming covers only the accounts.
      found.addAll(engine.scripts(scripts, prefs, now));
    }
    // The quiet hour decides for the whole of it at once.
    var out = List.copyOf(found);
    // Judged once at now in the given zone: every alert is either shown or held, never split.
    return prefs.quietAt(now, zone)
        ? new Result(List.of(), out)
        : new Result(out, List.of());
  }

  /**
   * What a check puts on the window and what it leaves for a quiet hour.
   *
   * @param show alerts to display now.
   * @param held alerts a quiet hour holds back.
   */
  public static record Result(
      List<PhoneAlerts.Alert> show, List<PhoneAlerts.Alert> held) {}
}
