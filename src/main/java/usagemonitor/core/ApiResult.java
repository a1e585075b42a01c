package usagemonitor.core;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;

/**
 * One probe answer, with the words already decided: what the installed build
 * checks, draws and logs.
 *
 * <p>A fetcher names what it found in these fixed terms instead of handing back
 * prose, and the words live here.
 */
public record ApiResult(Name name, Kind kind, Long cents, long asOf) {

    /** Past this a reply is broken. */
    public static final long MAX_CENTS = 100_000_000_000L;

    /** What a key came back with, in the widget's own reckoning. */
    public enum Kind {
        /** A number came back: usage and cost. */
        USAGE,
        /** Works, but the provider doesn't share usage with API keys. Not a failure. */
        NO_USAGE,
        /** Works, but only an admin key can read usage and cost. */
        ADMIN_ONLY,
        /** The key is fine but the account does not share data with it. */
        NOT_SHARED,
        /** The provider did not accept the key. */
        BAD_KEY,
        /** The provider asked for fewer requests. */
        SLOW_DOWN,
        /** Could not reach the provider at all. */
        OFFLINE,
        /** An answer that nothing here could read. */
        UNREADABLE;

        /** The part of the journal record this answer is told by. */
        public String code() {
            // Locale.ROOT keeps the code the same under any default locale. The code comes from
            // the constant's name, so renaming a constant stops old journal records from matching
            // it.
            return name().toLowerCase(Locale.ROOT);
        }

        /** The answer a journal record names, or {@code null} if it names none. */
        public static Kind of(String code) {
            // An unknown or null code matches nothing and gives null, so callers must handle that.
            for (Kind kind : values()) {
                if (kind.code().equals(code)) {
                    return kind;
                }
            }
            return null;
        }
    }

    /** The provider an answer is about. */
    public enum Name {
        /**
         * The label is only shown. The journal code comes from the constant's name, not from the
         * label.
         */
        ANTHROPIC("Anthropic"), OPENAI("OpenAI"), GEMINI("Gemini"), XAI("xAI");

        public final String label;

        Name(String label) {
            this.label = label;
        }

        /** The part of the journal record that names this provider. */
        public String code() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The provider a journal record names, or {@code null} if it names none. */
        public static Name of(String code) {
            for (Name name : values()) {
                if (name.code().equals(code)) {
                    return name;
                }
            }
            return null;
        }
    }

    public ApiResult {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        // A verdict carries no number, and a cost report carries nothing but that number.
        if ((kind == Kind.USAGE) != (cents != null)) {
            throw new IllegalArgumentException("cents with a cost report, and only then");
        }
        // Zero is a valid cost. A negative amount, or one past MAX_CENTS, is refused here rather
        // than drawn.
        if (cents != null && (cents < 0 || cents > MAX_CENTS)) {
            throw new IllegalArgumentException("cents out of range");
        }
    }

    // Leaves out the cents, so the amount doesn't end up in logs.
    @Override
    public String toString() {
        return "ApiResult[name=" + name + ", kind=" + kind + ", asOf=" + asOf + "]";
    }

    /** The words for the result box. */
    public String text() {
        String p = name.label;
        return switch (kind) {
            // The constructor makes cents non-null for USAGE, so this unboxing never meets null.
            case USAGE -> usage(p, cents);
            case NO_USAGE -> NO_USAGE;
            case ADMIN_ONLY -> ADMIN_ONLY;
            case NOT_SHARED -> NOT_SHARED;
            case BAD_KEY -> p + " didn't accept this key. Check it, or paste a new one.";
            case SLOW_DOWN -> p + " asked for fewer requests. Stintmon will try again later.";
            case OFFLINE -> "Couldn't reach " + p + " just now.";
            case UNREADABLE -> "Couldn't read " + p + "'s reply, so no numbers are shown.";
        };
    }

    /** What a cost report draws. */
    public static String usage(String p, long cents) {
        // Cents are read as two decimal places: 12345 shows as 123.45 and 5 as 0.05. toPlainString
        // keeps the amount out of exponent form.
        return "This month so far: $" + BigDecimal.valueOf(cents, 2).toPlainString()
                + ". " + p + "'s figures can lag by up to a day.";
    }

    /**
     * These three verdicts read the same for every provider, so they take no name.
     */
    public static final String NO_USAGE = "Key works. This provider doesn't share usage with API keys.";

    public static final String ADMIN_ONLY =
            "Key works. Only an admin key can read usage and cost, so no numbers are shown.";

    public static final String NOT_SHARED =
            "Key works. This account's usage and cost aren't shared with this key.";
}
