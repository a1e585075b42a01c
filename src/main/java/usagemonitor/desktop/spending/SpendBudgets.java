package usagemonitor.desktop.spending;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import usagemonitor.core.NotifyPrefs;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.SavedFile;
import usagemonitor.desktop.providers.Provider;
import usagemonitor.desktop.providers.ProviderTile;
import usagemonitor.desktop.safety.PathGuard;

/**
 * The monthly spending budget per provider, kept in cents in a file on this PC, plus the highest
 * alert level each provider was already told about in a given UTC month. Re-reads the file when it
 * changes.
 */
public final class SpendBudgets {

  public static final String FILE = "spend-budgets.json";

  /** Every file here is tiny. Past this, treat it as garbage. */
  static final long MAX_BYTES = 64 * 1024;

  /** Up to a million dollars. */
  public static final long MAX_CENTS = 1_000_000_00L;

  /** The alert percentages, low to high. */
  public static final List<Integer> LEVELS = List.of(50, 75, 90, 100);

  /** Providers a budget can be set for. */
  public static final List<Provider> PROVIDERS = List.of(Provider.ANTHROPIC, Provider.OPENAI);

  /** An optional $, then dollars with up to two decimals. */
  private static final Pattern AMOUNT = Pattern.compile("\\$? *([0-9]{1,9}(?:\\.[0-9]{1,2})?)");

  private final Path file;
  private final SavedFile saved;
  /** What was last read or written. */
  private Map<Provider, Budget> budgets = new EnumMap<>(Provider.class);

  public SpendBudgets(Path appDataDir) {
    this.file = PathGuard.checkAppData(appDataDir, appDataDir.resolve(FILE));
    this.saved = new SavedFile(file, MAX_BYTES, this::load);
    saved.look();
  }

  /** One provider's entry: the budget in cents (0 when none), the month the next field is about, the top level told of. */
  private record Budget(long cents, String month, int told) {
    /**
     * Only a positive amount is a budget; an entry with cents 0 only carries what was told.
     */
    boolean set() {
      return cents > 0;
    }

    /**
     * Told levels from another month count as 0, so each new UTC month re-arms every level.
     */
    int toldIn(String month) {
      return this.month.equals(month) ? told : 0;
    }
  }

  private void load(String json) {
    try {
      // Cleared first so a provider missing from the file keeps nothing from an earlier read.
      budgets.clear();
      Map<String, Object> root = Json.obj(Json.parseObject(json), "budgets");
      for (Provider provider : PROVIDERS) {
        Map<String, Object> entry = Json.obj(root, provider.name());
        Long raw = Json.lng(entry, "cents");
        // Out-of-range cents read as no budget instead of rejecting the whole file.
        boolean set = raw != null && raw >= 1 && raw <= MAX_CENTS;
        Long told = Json.lng(entry, "told");
        String month = Json.str(entry, "month");
        // Told must equal one of LEVELS and come with a month, or both are dropped. This also
        // keeps the int cast below lossless.
        boolean toldValid = month != null && told != null && LEVELS.stream().anyMatch(l -> l.intValue() == told.longValue());
        if (!set && !toldValid) {
          continue;
        }
        budgets.put(provider, new Budget(set ? raw : 0, toldValid ? month : "", toldValid ? (int) (long) told : 0));
      }
    } catch (JsonException garbage) {
      // Any parse error leaves no budgets and no told levels.
      budgets.clear();
    }
  }

  /** This provider's monthly budget in cents, or null when none is set. */
  public synchronized Long budget(Provider provider) {
    saved.look();
    Budget b = budgets.get(provider);
    return b == null || !b.set() ? null : b.cents();
  }

  /** Sets or changes the budget. Levels the given tile's cost already reached are marked as told,
   * so setting a budget raises no alert for them. */
  public synchronized void set(Provider provider, long cents, ProviderTile tile) throws IOException {
    if (!PROVIDERS.contains(provider) || cents < 1 || cents > MAX_CENTS) {
      throw new IllegalArgumentException("no budget of " + cents + " for " + provider);
    }
    saved.need();
    // Without a tile, the month and told level carry over, so setting a budget again in the month
    // it was removed repeats no alert.
    Budget old = budgets.getOrDefault(provider, new Budget(0, "", 0));
    Budget set = new Budget(cents, old.month(), old.told());
    // A budget of 10000 with a reported 8000 marks 75 as told, so the first alert comes at 90.
    if (tile != null && tile.provider() == provider && tile.exactCents() != null) {
      String month = month(tile);
      // Raise what was told, never rewind it.
      set = new Budget(cents, month, Math.max(old.toldIn(month), level(tile.exactCents(), cents)));
    }
    // Changes go to a copy. Save replaces the field only after the write succeeds, so a failed
    // write leaves memory as it was.
    Map<Provider, Budget> next = new EnumMap<>(budgets);
    next.put(provider, set);
    save(next);
  }

  /** Removes the budget. What was told stays, same month: removing isn't re-arming. */
  public synchronized void remove(Provider provider) throws IOException {
    saved.need();
    // Nothing is written when no budget is set.
    if (budget(provider) == null) {
      return;
    }
    Map<Provider, Budget> next = new EnumMap<>(budgets);
    next.compute(provider, (p, b) -> removed(b));
    save(next);
  }

  /** Removes every budget. What was told stays, same months. */
  public synchronized void removeAll() throws IOException {
    saved.need();
    if (budgets.values().stream().noneMatch(Budget::set)) {
      return;
    }
    Map<Provider, Budget> next = new EnumMap<>(budgets);
    budgets.keySet().forEach(p -> next.compute(p, (k, b) -> removed(b)));
    save(next);
  }

  /** The budget without its cents, or null when nothing was told. */
  private static Budget removed(Budget b) {
    // Returning null makes compute drop the entry.
    return b.told() == 0 ? null : new Budget(0, b.month(), b.told());
  }

  /** Whether the alert's provider still has a budget set. */
  public boolean stands(Due due) {
    return budget(due.provider()) != null;
  }

  /**
   * Every level newly crossed by the tiles' reported cost this month, against the levels already
   * told. Returns nothing when {@code mayShow} is false. Entries without a budget are dropped once
   * their month has passed. A failed write still keeps the result in memory for this run.
   */
  public synchronized List<Due> due(List<ProviderTile> tiles, boolean mayShow) {
    List<Due> dues = new ArrayList<>();
    if (!mayShow) {
      return dues;
    }
    saved.look();
    Map<Provider, Budget> next = new EnumMap<>(budgets);
    for (ProviderTile tile : tiles) {
      Budget budget = next.get(tile.provider());
      if (budget == null || tile.exactCents() == null) {
        continue;
      }
      String month = month(tile);
      // An entry with only a told level never alerts. It is kept through its own month so that
      // setting a budget again doesn't repeat alerts.
      if (!budget.set()) {
        if (!budget.month().equals(month)) {
          next.remove(tile.provider()); // A month's reminder is stale next month.
        }
        continue;
      }
      // One Due per tile, at the highest level reached: told 50 and a jump past 90 gives a single
      // alert at 90. A later tile of the same provider compares against this update.
      int level = level(tile.exactCents(), budget.cents());
      if (level > budget.toldIn(month)) {
        next.put(tile.provider(), new Budget(budget.cents(), month, level));
        dues.add(new Due(tile.provider(), level));
      }
    }
    if (!next.equals(budgets)) {
      try {
        save(next);
      } catch (IOException whatever) {
        // Keeping the result stops the same alert from repeating on every later check in this run.
        budgets = next; // Kept in memory for this run.
      }
    }
    return dues;
  }

  /** A level newly crossed for one provider, in percent. */
  public record Due(Provider provider, int level) {}

  /** Whether an alert may show now: none already up, notifications on, outside quiet hours. */
  public static boolean canShow(boolean alreadyUp, NotifyPrefs prefs, long now, ZoneId zone) {
    return !alreadyUp && prefs.on && !prefs.quietAt(now, zone);
  }

  /** The budget and how much of it is used, as one short line: {@code Monthly budget: $50.00,
   * 75% used.}; null when no budget is set or the cost is unknown. */
  public synchronized String used(ProviderTile tile) {
    Long budget = budget(tile.provider());
    if (budget == null || tile.exactCents() == null) {
      return null;
    }
    return SpendWords.used(budget, percent(tile.exactCents(), budget));
  }

  /** What was typed, in cents. A bare number is dollars; empties, junk and out-of-range amounts are null. */
  public static Long cents(String typed) {
    Matcher m = AMOUNT.matcher(typed == null ? "" : typed.strip());
    if (!m.matches()) {
      return null;
    }
    // Nine whole digits fit a long as cents; the range check rejects more than MAX_CENTS. "$
    // 49.99" gives 4999, and "1000000" gives exactly MAX_CENTS.
    long cents = new BigDecimal(m.group(1)).movePointRight(2).longValueExact();
    return cents >= 1 && cents <= MAX_CENTS ? cents : null;
  }

  /** The highest level reached, in whole percent: exact integer math, never a rounded float. */
  static int level(BigDecimal spentDollars, long budgetCents) {
    // The spent value times 100 is compared with budgetCents times each level, so there is no
    // division. 3750 against 5000 gives 375000, which meets 75 (375000) but not 90 (450000).
    BigDecimal spent = spentDollars.movePointRight(2);
    int level = 0;
    for (int l : LEVELS) {
      if (spent.compareTo(BigDecimal.valueOf(budgetCents * l)) >= 0) {
        level = l;
      }
    }
    return level;
  }

  static BigInteger percent(BigDecimal spentDollars, long budgetCents) {
    // Same scaling, floored: 3749 against 5000 gives 74.
    return spentDollars.movePointRight(2).divideToIntegralValue(BigDecimal.valueOf(budgetCents)).toBigInteger();
  }

  /** The UTC month a tile's reading falls in. */
  private static String month(ProviderTile tile) {
    // Taken from the tile's check time, not the current time, so a reading counts toward the month
    // it was taken in.
    return YearMonth.from(Instant.ofEpochMilli(tile.checkedAt()).atZone(ZoneOffset.UTC)).toString();
  }

  private void save(Map<Provider, Budget> next) throws IOException {
    LinkedHashMap<String, Object> root = new LinkedHashMap<>();
    LinkedHashMap<String, Object> budgets = new LinkedHashMap<>();
    next.forEach(
        (provider, b) -> {
          LinkedHashMap<String, Object> at = new LinkedHashMap<>();
          if (b.set()) {
            at.put("cents", b.cents());
          }
          // Month and told are written only when a level was told.
          if (b.told() > 0) {
            at.put("month", b.month());
            at.put("told", b.told());
          }
          budgets.put(provider.name(), at);
        });
    root.put("budgets", budgets);
    AtomicFiles.writeString(file, Json.write(root));
    this.budgets = next;
  }
}
