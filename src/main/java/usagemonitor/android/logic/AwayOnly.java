package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.payload.LinkPayload;

/**
 * The away-only rule.
 *
 * A fresh reply saying the PC is in use means the user is at it, so shown() drops the alerts,
 * except the computer-connection-lost warning, which still speaks.
 */
public final class AwayOnly {
  /** The rule's name, as it reads in the settings. */
  public static final String TITLE = "Only alert on my phone when I'm away from the PC";

  /** How recent the PC's reply must be to count as "at the PC". */
  public static final long IN_USE_MS = 2 * 60_000L;

  private AwayOnly() {}

  /** The alerts to show: all of them, unless the rule is on and a fresh reply says the PC is in use. */
  public static List<PhoneAlerts.Alert> shown(
      List<PhoneAlerts.Alert> alerts, LinkPayload pc, long pcAtMs, boolean rule, long now) {
    // A stale reply says nothing either way.
    if (!rule || pc == null || !Boolean.TRUE.equals(pc.pcInUse) || Math.abs(now - pcAtMs) > IN_USE_MS) {
      // Using the absolute gap means a reply stamped more than 120,000 ms ahead of now also counts
      // as stale.
      return alerts;
    }
    List<PhoneAlerts.Alert> kept = new ArrayList<>();
    for (PhoneAlerts.Alert a : alerts) {
      // Only the connection-lost warning gets past the rule.
      if (a.kind() == PhoneAlerts.Kind.PC_LOST) kept.add(a);
    }
    return kept;
  }
}
