package usagemonitor.desktop.providers;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import usagemonitor.core.ApiResult;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.providers.ProviderTile.Kind;

/** Reads a key's spend for the current UTC month, or checks that the key works. Blocking: call it off
 * the UI thread. */
final class UsageCheck {

  /** A month is at most this many pages; past it the row is {@link ProviderTile.Kind#UNREADABLE}. */
  static final int MAX_PAGES = 5;

  /** Largest scale accepted for an amount from the wire; bigger ones would make huge numbers. */
  private static final int MAX_SCALE = 100;

  /** The key-works texts, shared with {@link ProviderTile}. */
  static final String NO_USAGE = "Key works. This provider doesn't share usage with API keys.";
  static final String ADMIN_ONLY = "Key works. Only an admin key can read usage and cost, so no numbers are shown.";
  static final String NOT_SHARED = "Key works. This account's usage and cost aren't shared with this key.";

  private UsageCheck() {}

  /** The month's spend. {@link Kind#KEY_WORKS} where the provider has no usage API. */
  static ProviderTile check(Provider provider, ApiKey key, Transport transport, long now) {
    try {
      return switch (provider) {
        case OPENAI, ANTHROPIC -> {
          var total = BigDecimal.ZERO;
          String cursor = null;
          var pages = 0;
          while (true) {
            // The count is checked before each fetch, so at most 5 pages are read. Needing a sixth
            // gives UNREADABLE.
            if (pages++ == MAX_PAGES) yield tile(provider, Kind.UNREADABLE, now);
            var reply = Requests.get(transport, provider, key, costPath(provider, now, cursor));
            // The key may still be valid without the right to read cost; keyCheck decides between
            // ADMIN_ONLY and BAD_KEY.
            if (reply.status() == 401 || reply.status() == 403) {
              yield keyCheck(provider, key, transport, now, ADMIN_ONLY);
            }
            // The key may still work without access to the cost report.
            if (reply.status() == 400 || reply.status() == 404) {
              yield keyCheck(provider, key, transport, now, NOT_SHARED);
            }
            // Every other non-200 status, 429 included, goes to failed.
            if (reply.status() != 200) yield failed(provider, reply.status(), now);
            var bucket = Json.parseObject(reply.body());
            // Anthropic amounts are added as they come. OpenAI values are moved two places to
            // cents first.
            total = total.add(provider == Provider.ANTHROPIC ? anthropicCents(bucket) : openAiCents(bucket));
            // Stop only once the last page is in; a partial month is unreadable.
            if (!Boolean.TRUE.equals(Json.bool(bucket, "has_more"))) break;
            cursor = Json.str(bucket, "next_page");
            // has_more without a cursor cannot be followed, so the month cannot be completed.
            if (cursor == null || cursor.isEmpty()) yield tile(provider, Kind.UNREADABLE, now);
          }
          // Rounded to whole cents.
          long cents = total.setScale(0, RoundingMode.HALF_UP).longValueExact();
          // The unrounded total is kept as the exact cents.
          yield new ProviderTile(provider, Kind.USAGE, ApiResult.usage(provider.label, cents), cents, total, now);
        }
        case GEMINI, XAI -> keyCheck(provider, key, transport, now, NO_USAGE);
      };
    } catch (IOException e) {
      // Also covers a failed key check reached from the cost branch.
      return tile(provider, Kind.OFFLINE, now);
    } catch (JsonException | ClassCastException | NumberFormatException | ArithmeticException e) {
      // A wrong shape or amount makes the month unreadable.
      return tile(provider, Kind.UNREADABLE, now);
    }
  }

  /** Checks the key itself; {@code copy} says why no numbers are shown. */
  private static ProviderTile keyCheck(Provider provider, ApiKey key, Transport transport, long now, String copy)
      throws IOException {
    var reply = Requests.get(transport, provider, key, keyCheckPath(provider));
    if (reply.status() == 200) return new ProviderTile(provider, Kind.KEY_WORKS, copy, null, now);
    // On a key check, 400 counts as a bad key too.
    if (reply.status() == 400 || reply.status() == 401 || reply.status() == 403) {
      return tile(provider, Kind.BAD_KEY, now);
    }
    return failed(provider, reply.status(), now);
  }

  /** 429 must not read as a dead key. */
  private static ProviderTile failed(Provider provider, int status, long now) {
    // For example, 500 and 503 show as OFFLINE.
    return tile(provider, status == 429 ? Kind.SLOW_DOWN : Kind.OFFLINE, now);
  }

  // ApiResult is the one wording; deriving the tile from it keeps the two from drifting.
  private static ProviderTile tile(Provider provider, Kind kind, long now) {
    var phone =
        switch (kind) {
          case BAD_KEY -> ApiResult.Kind.BAD_KEY;
          case SLOW_DOWN -> ApiResult.Kind.SLOW_DOWN;
          case OFFLINE -> ApiResult.Kind.OFFLINE;
          case UNREADABLE -> ApiResult.Kind.UNREADABLE;
          // These kinds carry texts built elsewhere, so asking for them here is a programming
          // error.
          case USAGE, KEY_WORKS -> throw new IllegalArgumentException(kind.name());
        };
    return new ProviderTile(
        provider,
        kind,
        new ApiResult(ApiResult.Name.valueOf(provider.name()), phone, null, now).text(),
        null,
        now);
  }

  /** A cheap authenticated request. */
  static String keyCheckPath(Provider provider) {
    return switch (provider) {
      case ANTHROPIC -> "v1/models?limit=1";
      case OPENAI, XAI -> "v1/models";
      case GEMINI -> "v1beta/models?pageSize=1";
    };
  }

  /** The cost report from the first of this UTC month, with the page cursor when there is one. */
  static String costPath(Provider provider, long now, String cursor) {
    // Any instant on the 17th at 10:00 UTC gives 00:00:00Z on the 1st of that UTC month.
    var start = Instant.ofEpochMilli(now)
        .atZone(ZoneOffset.UTC)
        .toLocalDate()
        .withDayOfMonth(1)
        .atStartOfDay(ZoneOffset.UTC)
        .toInstant();
    // Anthropic takes an ISO instant. OpenAI takes epoch seconds, and 31 daily buckets cover a
    // whole month in one page.
    var path = provider == Provider.ANTHROPIC
        ? "v1/organizations/analytics/cost?starting_at=" + DateTimeFormatter.ISO_INSTANT.format(start)
            + "&limit=1000"
        : "v1/organization/costs?start_time=" + start.getEpochSecond() + "&bucket_width=1d&limit=31";
    // The cursor is URL-encoded so its characters cannot add or change query parameters.
    return cursor == null ? path : path + "&page=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
  }

  /** Refuses a missing data list rather than adding zero. */
  @SuppressWarnings("unchecked")
  private static BigDecimal anthropicCents(Map<String, Object> bucket) {
    var total = BigDecimal.ZERO;
    // A row that is not an object fails the cast with ClassCastException and gives UNREADABLE.
    for (var line : (List<Map<String, Object>>) rows(bucket, "data")) total = total.add(decimal(line.get("amount")));
    return total;
  }

  @SuppressWarnings("unchecked")
  private static BigDecimal openAiCents(Map<String, Object> bucket) {
    var total = BigDecimal.ZERO;
    for (var daily : rows(bucket, "data")) {
      for (var result : (List<Map<String, Object>>) ((Map<String, Object>) daily).get("results")) {
        var amount = (Map<String, Object>) result.get("amount");
        // A missing currency, or one that is not USD in any case, rejects the whole month.
        if (!(amount.get("currency") instanceof String currency)
            || !currency.toLowerCase(Locale.ROOT).equals("usd")) {
          // Only US dollar amounts add up to cents.
          throw new NumberFormatException("not usd");
        }
        // Moving the point two places turns dollars into cents, so "1.234" becomes 123.4.
        total = total.add(decimal(amount.get("value")).movePointRight(2));
      }
    }
    return total;
  }

  private static List<?> rows(Map<String, Object> bucket, String name) {
    if (bucket.get(name) instanceof List<?> rows) return rows;
    // A missing list makes the month's sum a lie.
    throw new ClassCastException("no " + name);
  }

  /** Accepts only a string or number amount. */
  private static BigDecimal decimal(Object value) {
    if (value instanceof String || value instanceof Number) {
      // toString keeps a double's short decimal form, so 0.1 stays 0.1. "NaN" throws
      // NumberFormatException, which gives UNREADABLE.
      var amount = new BigDecimal(value.toString());
      rejectPathologicalScale(amount);
      return amount;
    }
    throw new NumberFormatException("no amount");
  }

  /** Refuses a wire {@code BigDecimal} whose scale is past {@link #MAX_SCALE}. */
  private static void rejectPathologicalScale(BigDecimal value) {
    // The scale is negative for amounts like 1E+500, hence abs. Widening to long first keeps abs
    // of Integer.MIN_VALUE from overflowing.
    if (Math.abs((long) value.scale()) > MAX_SCALE) {
      throw new NumberFormatException("no amount of money");
    }
  }
}
