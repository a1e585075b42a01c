package usagemonitor.desktop.spending;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import usagemonitor.desktop.providers.Provider;

/**
 * The words a spend budget speaks, in one place. A budget is not a limit: nothing here stops
 * spending.
 */
public final class SpendWords {

  public static final boolean CLEARED = true;
  public static final String TITLE = "API spending alerts";
  /**
   * The levels listed here are written out by hand and must match SpendBudgets.LEVELS.
   */
  public static final String NOTE = "Set a monthly budget, and Stintmon tells you on this PC when the cost your provider reports reaches 50%, 75%, 90% and 100% of it, while Stintmon is running. It doesn't stop or limit spending: for that, set a limit on the provider's own site. Figures come from your provider's cost reports, can be delayed, and can be wrong or incomplete. The month is counted in UTC. The budget stays on this PC and is never sent anywhere.";
  public static final String NO_BUDGET = "No budget";
  public static final String NO_KEY = "Add an admin key first.";
  public static final String SET = "Set budget";
  public static final String CHANGE = "Change budget";
  public static final String REMOVE = "Remove";
  /**
   * This range and form must match SpendBudgets.MAX_CENTS and the amounts cents() accepts.
   */
  public static final String BAD_AMOUNT = "Type an amount in US dollars from 0.01 to 1000000, like 50 or 49.99.";
  public static final String NOT_SAVED = "The budget couldn't be saved on this PC.";

  private SpendWords() {}

  /** Cents as plain dollars: <code>$0.00</code>, <code>$50.00</code>, <code>$49.99</code>. */
  static String money(long cents) {
    // Scale 2 always prints two decimals, and toPlainString never uses an exponent. 5000 gives
    // "$50.00", and 100000000 gives "$1000000.00" with no thousands separators.
    return "$" + BigDecimal.valueOf(cents, 2).toPlainString();
  }

  /** The set budget: {@code Monthly budget: $50.00}. */
  public static String budget(long cents) {
    return "Monthly budget: " + money(cents);
  }

  /** Asks for one provider's monthly budget in US dollars. */
  public static String ask(Provider provider) {
    return "A monthly budget for " + provider.label + " API use, in US dollars.";
  }

  /** A budget plus how much of it is used: {@code Monthly budget: $50.00, 75% used.} for
   * {@code cents}=5000 and {@code percent}=75, or {@code Monthly budget: $50.00, <1% used.} under
   * a whole percent. */
  static String used(long cents, java.math.BigInteger percent) {
    // The percent is floored, so anything under one, a zero cost included, reads "<1".
    String shown = percent.signum() <= 0 ? "<1" : "" + percent;
    return "Monthly budget: " + money(cents) + ", " + shown + "% used.";
  }

  /** The alert's title, per provider. */
  public static String alertTitle(Provider provider) {
    return provider.label + " API spending";
  }

  /** The alert's body: the reached level, and that the figures can be delayed. A level of 100 or
   * more reads as "reached your budget". */
  public static String alertText(Provider provider, int level) {
    // Of LEVELS, only 100 takes this branch; any higher value reads the same.
    String progress =
        level >= 100
            ? "This month's reported cost has reached your budget. "
            : "This month's reported cost has reached " + level + "% of your budget. ";
    return progress + provider.label + "'s figures can be delayed.";
  }

  /** Every phrase this catalog speaks, for the grammar suite to cover. */
  public static List<String> all() {
    var out =
        new ArrayList<>(
            List.<String>of(
                TITLE, NOTE, NO_BUDGET, NO_KEY, SET, CHANGE, REMOVE, BAD_AMOUNT, NOT_SAVED,
                budget(5000), used(5000, java.math.BigInteger.valueOf(75)), used(5000, java.math.BigInteger.ZERO)));
    // Providers and levels add their phrases here by themselves, but a new fixed phrase must be
    // added to the list above.
    for (Provider p : SpendBudgets.PROVIDERS) {
      out.add(ask(p));
      out.add(alertTitle(p));
      for (int l : SpendBudgets.LEVELS) {
        out.add(alertText(p, l));
      }
    }
    return out;
  }
}
