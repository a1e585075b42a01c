package usagemonitor.desktop.estimate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import usagemonitor.desktop.transcripts.Usage;

/**
 * From tokens to something that moves a limit.
 *
 * <p>
 * Each kind of token is weighed by its approximate relative list price, per model family and version, so that tokens from different
 * models can be added up. A model that is not recognised gets {@link #UNKNOWN_INPUT_PRICE}.
 */
public final class ModelWeights {

    /** The weight of an output token relative to an input token. */
    static final double OUTPUT = 5.0;
    /** The weight of a cache write relative to an input token. */
    static final double CACHE_WRITE = 1.25;

    /** The relative input price assumed for a model not in {@link #TIERS}. */
    static final double UNKNOWN_INPUT_PRICE = 2.00;
    /** The weight of a cache read relative to an input token, for a model not in {@link #TIERS}. */
    static final double DEFAULT_CACHE_READ = 0.10;

    /** One family's prices from a version on. */
    record Tier(String family, double minVersion, double inputPrice, double cacheReadRatio) {
    }

    /**
     * Relative API list prices for comparing models against each other. Newer entries before older ones of the same family, which is
     * how {@link #tier} knows to stop.
     */
    static final List<Tier> TIERS = List.of(
        new Tier("fable", 5.2,   8.00, 0.025),
        new Tier("fable", 0.0,  10.00, 0.10),
        new Tier("mythos", 5.2, 8.00, 0.025),
        new Tier("mythos", 0.0, 10.00, 0.10),

        new Tier("opus", 5.5,  4.00, 0.05),
        new Tier("opus", 4.5,  5.00, 0.10),
        new Tier("opus", 0.0, 15.00, 0.10),

        new Tier("sonnet", 5.5, 2.00, 0.05),
        new Tier("sonnet", 5.0, 2.00, 0.10),
        new Tier("sonnet", 0.0, 3.00, 0.10),

        new Tier("haiku", 5.5, 0.10, 0.10),
        new Tier("haiku", 4.5, 1.00, 0.10),
        new Tier("haiku", 3.5, 0.80, 0.10),
        new Tier("haiku", 0.0, 0.25, 0.10));

    /**
     * The first family word in the name decides the family.
     */
    private static final Pattern FAMILY = Pattern.compile("(fable|mythos|opus|sonnet|haiku)");
    /**
     * Removes each bracketed part with its contents. Brackets are not nested.
     */
    private static final Pattern BRACKETS = Pattern.compile("\\[[^\\]]*\\]");
    /** A number of one or two digits that is not part of a longer one. */
    private static final Pattern NUMBER = Pattern.compile("(?<![0-9])([0-9]{1,2})(?![0-9])");

    private ModelWeights() {
    }

    /** The model's family, capitalised, or "Other". Bracketed parts of the name are ignored. */
    public static String family(String model) {
        if (model == null) {
            return "Other";
        }
        final Matcher matcher = FAMILY.matcher(BRACKETS.matcher(model.toLowerCase(Locale.ROOT)).replaceAll(""));
        if (!matcher.find()) {
            return "Other";
        }
        final String family = matcher.group(1);
        return Character.toUpperCase(family.charAt(0)) + family.substring(1);
    }

    static Tier tier(String model) {
        if (model == null) {
            return null;
        }
        // The patterns are lowercase, so the name is lowercased first.
        final String name = BRACKETS.matcher(model.toLowerCase(Locale.ROOT)).replaceAll("");
        final Matcher matcher = FAMILY.matcher(name);
        if (!matcher.find()) {
            return null;
        }
        final String family = matcher.group(1);
        final double version = version(name);
        // Every family in FAMILY has a 0.0 row, so null comes only from a null or unrecognised
        // name.
        for (Tier tier : TIERS) {
            if (tier.family.equals(family) && version >= tier.minVersion) {
                return tier;
            }
        }
        return null;
    }

    /**
     * The version in a model name: the first short number, plus a tenth of the second when that is a single digit. 0 when there is
     * none.
     */
    static double version(String name) {
        final List<Integer> numbers = new ArrayList<>();
        final Matcher matcher = NUMBER.matcher(name);
        // The lookarounds skip longer digit runs. For example, "opus-4-5-20251101" gives 4 and 5,
        // and "sonnet-4-20250514" gives only 4.
        while (matcher.find() && numbers.size() < 2) {
            numbers.add(Integer.parseInt(matcher.group(1)));
        }
        if (numbers.isEmpty()) {
            return 0.0;
        }
        double version = numbers.get(0);
        // A second number of 10 or more is ignored. For example, "x-3-12" gives 3.0.
        if (numbers.size() > 1 && numbers.get(1) < 10) {
            version += numbers.get(1) / 10.0;
        }
        return version;
    }

    public static boolean known(String model) {
        return tier(model) != null;
    }

    public static double weigh(String model, Usage usage) {
        return weigh(tier(model), usage);
    }

    static double weigh(Tier tier, Usage usage) {
        final double inputPrice = tier == null ? UNKNOWN_INPUT_PRICE : tier.inputPrice;
        final double cacheRead = tier == null ? DEFAULT_CACHE_READ : tier.cacheReadRatio;
        // With input price 3.00 and cache read 0.10, 1,000 input, 10,000 cache read and 200 output
        // weigh 3 × (1,000 + 1,000 + 1,000) = 9,000.
        return inputPrice * (usage.input + CACHE_WRITE * usage.cacheWrite + cacheRead * usage.cacheRead + OUTPUT * usage.output);
    }

}
