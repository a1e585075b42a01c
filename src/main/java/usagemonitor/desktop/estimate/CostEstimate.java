package usagemonitor.desktop.estimate;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import usagemonitor.desktop.transcripts.Usage;
import usagemonitor.desktop.transcripts.UsageRecord;

/**
 * What the tokens would cost at API list prices. Switched by {@link #ON}.
 */
public final class CostEstimate {

    public static final boolean ON = false;

    /** The marker for a price this table does not carry: tokens at such a price are counted as unpriced, not free. */
    public static final long UNPRICED = -1;

    /** How many days after its date a price table keeps producing numbers. */
    public static final int FRESH_DAYS = 90;

    public static final String SETTING = "Show estimated API cost";
    public static final String SETTING_DETAIL = "What these tokens would cost at public API list prices. Not a bill, and not what you pay on a plan.";
    public static final String SOME_UNPRICED = "Some tokens are from models without a price here, so they're left out.";
    public static final String OUT_OF_DATE = "The prices in this version are out of date, so estimates are hidden.";

    private static final long MILLION = 1_000_000L;
    private static final Pattern BRACKETS = Pattern.compile("\\[[^\\]]*\\]");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);

    /**
     * This table has no date, so view returns View.NONE for it.
     */
    public static final Table TABLE = Table.EMPTY;

    private CostEstimate() {
    }

    /** The cost of these records at the table's prices, with the tokens that could not be priced counted apart. */
    public static Total of(Table table, Iterable<UsageRecord> records) {
        final Map<Bucket, long[]> tokens = new LinkedHashMap<>();
        long unpriced = 0;
        for (UsageRecord record : records) {
            final Usage usage = record.usage;
            final Price price = table.price(record.model);
            // A price marked withOtherTiers falls through, and all of its tokens count as
            // unpriced.
            if (price != null && !price.otherTiers()) {
                // Output tokens do not count toward the long-context line.
                final long prompt = usage.input + usage.cacheWrite + usage.cacheRead;
                final long[] counts = tokens.computeIfAbsent(
                        new Bucket(price, price.longAbove() > 0 && prompt > price.longAbove()), bucket -> new long[4]);
                // The slots follow the order of Price.prices: input, cache write, cache read,
                // output.
                counts[0] += usage.input;
                counts[1] += usage.cacheWrite;
                counts[2] += usage.cacheRead;
                counts[3] += usage.output;
                continue;
            }
            unpriced += usage.total();
        }
        long microDollars = 0;
        long priced = 0;
        // Costs are worked out per bucket, not per record, so the sub-million rounding happens
        // once per bucket and kind.
        for (Map.Entry<Bucket, long[]> e : tokens.entrySet()) {
            final long[] prices = e.getKey().price().prices(e.getKey().longPrompt());
            final long[] counts = e.getValue();
            for (int i = 0; i < 4; i++) {
                // A -1 price moves only that kind's tokens to unpriced. The other kinds in the
                // bucket are still priced.
                if (prices[i] == UNPRICED) {
                    unpriced += counts[i];
                } else {
                    microDollars += cost(counts[i], prices[i]);
                    priced += counts[i];
                }
            }
        }
        return new Total(microDollars, priced, unpriced);
    }

    /** Microdollars for this many tokens at a price per million, split so the product does not overflow early. */
    static long cost(long tokens, long pricePerMillion) {
        // For example, 2,500,000 tokens at 3,000,000 give 6,000,000 + 1,500,000 = 7,500,000
        // microdollars. The remainder part rounds down. An overflow of the whole-millions part
        // throws ArithmeticException.
        return Math.addExact(Math.multiplyExact(tokens / MILLION, pricePerMillion), tokens % MILLION * pricePerMillion / MILLION);
    }

    /** Cents as dollars: with cents under ten dollars, rounded to whole dollars above. */
    public static String dollars(long cents) {
        // For example, 999 cents gives "$9.99". At 1,000 cents or more, 123,456 cents gives
        // (123,456 + 50) / 100 = "$1,235".
        if (cents < 1000) {
            return String.format(Locale.ROOT, "$%d.%02d", cents / 100, cents % 100);
        }
        return String.format(Locale.ROOT, "$%,d", (cents + 50) / 100);
    }

    public static String beside(Total total) {
        return (total.somethingUnpriced() ? "Est. API cost (partial): " : "Est. API cost: ") + dollars(total.cents());
    }

    public static String label(LocalDate asOf) {
        return "Estimate in US dollars at public API list prices as of " + asOf.format(DATE)
                + ". Not an official figure or a bill, and not what you pay on a plan.";
    }

    public static View view(Table table, Iterable<UsageRecord> records, LocalDate today) {
        // A table with no date has no prices, so nothing is shown: no number, label or note.
        if (table.asOf() == null) {
            return View.NONE;
        }
        // A stale table shows only the out-of-date note, never a number.
        if (!table.fresh(today)) {
            return new View(null, null, OUT_OF_DATE);
        }
        final Total total = of(table, records);
        return new View(beside(total), label(table.asOf()), total.somethingUnpriced() ? SOME_UNPRICED : null);
    }

    /** In microdollars per million tokens, one per kind of token: what each of them costs at the list price it is billed at. */
    public record Price(String family, double minVersion, long input, long cacheWrite, long cacheRead, long output,
            long longAbove, long longInput, long longCacheWrite, long longCacheRead, long longOutput, boolean otherTiers) {

        /**
         * With longAbove at 0, the bucket's longPrompt is always false, so the zero long prices
         * are never read.
         */
        public Price(String family, double minVersion, long input, long cacheWrite, long cacheRead, long output) {
            this(family, minVersion, input, cacheWrite, cacheRead, output, 0, 0, 0, 0, 0, false);
        }

        /**
         * Adds a long-context tier. A request whose prompt outgrows {@code longAbove} is billed at the higher rates for all of it, not
         * only for what passes the line.
         */
        public Price withLongContext(long longAbove, long longInput, long longCacheWrite, long longCacheRead, long longOutput) {
            // Zero is reserved to mean no long-context tier.
            if (longAbove <= 0) {
                throw new IllegalArgumentException("a long-context tier starts above some prompt size");
            }
            return new Price(family, minVersion, input, cacheWrite, cacheRead, output, longAbove, longInput, longCacheWrite,
                    longCacheRead, longOutput, otherTiers);
        }

        /** Marks a family that also bills at prices this table does not carry: all of its tokens are counted as unpriced. */
        public Price withOtherTiers() {
            return new Price(family, minVersion, input, cacheWrite, cacheRead, output, longAbove, longInput, longCacheWrite, longCacheRead,
                    longOutput, true);
        }

        public Price {
            // The family is lowercased to match Table.price, which lowercases the model's family
            // before comparing.
            family = family.toLowerCase(Locale.ROOT);
            if ("Other".equals(ModelWeights.family(family))) {
                throw new IllegalArgumentException("not a model family: " + family);
            }

            /* -1 is the marker for a price this table does not carry. */
            for (long price : new long[] { input, cacheWrite, cacheRead, output, longInput, longCacheWrite, longCacheRead, longOutput }) {
                // UNPRICED (-1) is the only negative value allowed.
                if (price < UNPRICED) {
                    throw new IllegalArgumentException("a price is never negative");
                }
            }
            if (longAbove < 0) {
                throw new IllegalArgumentException("a prompt size is never negative");
            }
        }

        /** The prices for a prompt on one side of the long-context line, in the order input, cache write, cache read, output. */
        long[] prices(boolean longPrompt) {
            return longPrompt ? new long[] { longInput, longCacheWrite, longCacheRead, longOutput }
                              : new long[] { input, cacheWrite, cacheRead, output };
        }
    }

    /** Prices as of one day, newer versions of a family before older ones. A table with prices must carry its date. */
    public record Table(LocalDate asOf, List<Price> rows) {

        public static final Table EMPTY = new Table(null, List.of());

        public Table {
            // The rows are copied, so later changes to the caller's list do not reach the table.
            rows = List.copyOf(rows);
            if (!rows.isEmpty() && asOf == null) {
                throw new IllegalArgumentException("a table with prices carries the day they were checked");
            }
        }

        /** The first row for this model's family and version, or null. */
        public Price price(String model) {
            if (model == null) {
                return null;
            }
            final String family = ModelWeights.family(model).toLowerCase(Locale.ROOT);
            // Rows are scanned in order and the first match wins. Newer versions must therefore
            // come before older ones of the same family.
            final double version = ModelWeights.version(BRACKETS.matcher(model.toLowerCase(Locale.ROOT)).replaceAll(""));
            for (Price price : rows) {
                if (price.family().equals(family) && version >= price.minVersion()) {
                    return price;
                }
            }
            return null;
        }

        public boolean fresh(LocalDate today) {
            // The table is still fresh on asOf plus FRESH_DAYS, and stale from the day after.
            return asOf != null && !today.isAfter(asOf.plusDays(FRESH_DAYS));
        }
    }

    public record Total(long microDollars, long pricedTokens, long unpricedTokens) {

        /** The total in whole cents, rounded half up. */
        public long cents() {
            // 5,000 microdollars is half a cent. For example, 12,345,000 gives 1,235 cents.
            return Math.floorDiv(microDollars + 5_000, 10_000);
        }

        /** Some tokens were left out, so the total is a floor. */
        public boolean somethingUnpriced() {
            return unpricedTokens > 0;
        }
    }

    /** Tokens gathered by {@link #of} per price and per side of the long-context line. */
    private record Bucket(Price price, boolean longPrompt) {
    }

    /**
     * All three are null in NONE, meaning nothing is shown.
     */
    public record View(String number, String label, String note) {

        public static final View NONE = new View(null, null, null);
    }

}
