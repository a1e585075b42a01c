/*
 * Picks the number shown on an account label: taken from an alias such as "Account 3", otherwise
 * the position plus one.
 */
package usagemonitor.core.text;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compact labels for stored accounts.
 */
public final class AccountChip {

    private static final Pattern NUMBERED = Pattern.compile("account\\s*(\\d{1,4})");

    private AccountChip() {}

    public static int number(String alias, int indexFromZero) {
        if (alias != null) {
            // Stripping and lowercasing let " ACCOUNT 07 " match and give 7. "account 12345" has
            // too many digits, so it falls back to the position.
            Matcher matcher = NUMBERED.matcher(alias.strip().toLowerCase(Locale.ROOT));
            if (matcher.matches()) return Integer.parseInt(matcher.group(1));
        }
        return indexFromZero + 1;
    }

    public static String of(String alias, int indexFromZero) {
        return "ACCOUNT " + number(alias, indexFromZero);
    }
}
