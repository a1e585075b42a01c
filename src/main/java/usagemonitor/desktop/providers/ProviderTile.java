package usagemonitor.desktop.providers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.ApiResult;

/** One credential's panel row. */
public record ProviderTile(
    Provider provider, Kind kind, String text, Long centsThisMonth, BigDecimal exactCents, long checkedAt) {

  /** Takes the exact cents from the whole cents, when there are any. */
  public ProviderTile(Provider provider, Kind kind, String text, Long cents, long checkedAt) {
    // Whole cents give an exact amount with scale 0, so 250 becomes 250.
    this(provider, kind, text, cents,
        cents == null ? null : BigDecimal.valueOf(cents), checkedAt);
  }

  /** The matching ApiResult, or null when the tile has no exact counterpart. */
  public ApiResult result() {
    ApiResult.Kind phone = switch (kind) {
      case USAGE -> ApiResult.Kind.USAGE;
      // Only the three known key-works texts map to a result; any other text gives null.
      case KEY_WORKS -> text.equals(UsageCheck.NO_USAGE) ? ApiResult.Kind.NO_USAGE
          : text.equals(UsageCheck.ADMIN_ONLY) ? ApiResult.Kind.ADMIN_ONLY
          : text.equals(UsageCheck.NOT_SHARED) ? ApiResult.Kind.NOT_SHARED
          : null; // an unrecognized key-works text has no result
      case BAD_KEY -> ApiResult.Kind.BAD_KEY;
      case SLOW_DOWN -> ApiResult.Kind.SLOW_DOWN;
      case OFFLINE -> ApiResult.Kind.OFFLINE;
      case UNREADABLE -> ApiResult.Kind.UNREADABLE;
    };
    var cents = phone == ApiResult.Kind.USAGE ? centsThisMonth : null;
    // USAGE must carry cents and other kinds must not. Cents must also lie in 0..MAX_CENTS.
    if (phone == null
        || (phone == ApiResult.Kind.USAGE) != (cents != null)
        || cents != null && (cents < 0 || cents > ApiResult.MAX_CENTS)) return null;
    // Requires ApiResult.Name to have a constant with the provider's name; otherwise valueOf
    // throws.
    var built = new ApiResult(ApiResult.Name.valueOf(provider.name()), phone, cents, checkedAt);
    // Only a result that words the row exactly as the tile does.
    return built.text().equals(text) ? built : null;
  }

  /** One result per provider; the first tile for a provider wins. */
  public static List<ApiResult> results(List<ProviderTile> tiles) {
    var all = new ArrayList<ApiResult>();
    for (var tile : tiles) {
      var result = tile.result();
      // Later tiles for a provider that already has a result are dropped.
      if (result != null && all.stream().noneMatch(r -> r.name() == result.name())) all.add(result);
    }
    return all;
  }

  public enum Kind {
    USAGE,
    KEY_WORKS,
    BAD_KEY,
    /** Rate limited. */
    SLOW_DOWN,
    OFFLINE,
    UNREADABLE,
  }
}
