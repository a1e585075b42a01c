package usagemonitor.core.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text read from a session's own record, made fit to show or send: one line, with anything that
 * looks like a key, password or email address taken out, and cut to a length.
 */
public final class Redact {

    /** What stands where something was taken out. */
    static final String HIDDEN = "[hidden]";

    private static final Pattern EMAIL =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    /** A value given to a word that names a secret: the word stays, the value goes. */
    private static final Pattern ASSIGNED = Pattern.compile(
            "(?i)\\b(password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|auth)(\\s*[:=]\\s*)"
                    + "(\"[^\"]*\"|'[^']*'|\\S+)");

    private static final Pattern BEARER = Pattern.compile("(?i)\\b(bearer|basic)\\s+[A-Za-z0-9._~+/=-]{8,}");

    /** Keys that announce themselves by their start. */
    private static final Pattern PREFIXED = Pattern.compile(
            "\\b(?:sk-|pk-|rk-|xai-|ghp_|gho_|ghu_|ghs_|ghr_|github_pat_|glpat-|xox[abprs]-|AKIA|AIza)"
                    + "[A-Za-z0-9_-]{8,}");

    /** A long run of letters and digits; kept only when it is all letters or all digits. */
    private static final Pattern LONG_RUN = Pattern.compile("[A-Za-z0-9]{20,}");

    private static final Pattern PATH = Pattern.compile(
            "(?:[A-Za-z]:)?(?:[\\w.~-]*[/\\\\])+[\\w.~-]*|\\b[\\w-]{2,}\\.[A-Za-z][A-Za-z0-9]{0,7}\\b");

    private Redact() {}

    /**
     * The text as one line, redacted, and cut to {@code max} characters with an ellipsis;
     * "" for null.
     */
    public static String line(String text, int max) {
        if (text == null || max < 1) return "";
        String s = oneLine(text);
        s = ASSIGNED.matcher(s).replaceAll("$1$2" + Matcher.quoteReplacement(HIDDEN));
        s = BEARER.matcher(s).replaceAll("$1 " + Matcher.quoteReplacement(HIDDEN));
        s = EMAIL.matcher(s).replaceAll(Matcher.quoteReplacement(HIDDEN));
        s = PREFIXED.matcher(s).replaceAll(Matcher.quoteReplacement(HIDDEN));
        s = LONG_RUN.matcher(s).replaceAll(m -> mixed(m.group()) ? Matcher.quoteReplacement(HIDDEN) : m.group());
        if (s.codePointCount(0, s.length()) <= max) return s;
        return s.substring(0, s.offsetByCodePoints(0, max - 1)).stripTrailing() + "\u2026";
    }

    /** The text with the project folder's name and any file names or paths left out; null for null. */
    public static String withoutNames(String text, String project) {
        if (text == null) return null;
        String s = text;
        if (project != null && !project.isBlank()) {
            s = Pattern.compile(Pattern.quote(project), Pattern.CASE_INSENSITIVE)
                    .matcher(s).replaceAll("[project]");
        }
        return PATH.matcher(s).replaceAll("[file]");
    }

    /** Line breaks, tabs and other invisible characters as single spaces, with none at either end. */
    private static String oneLine(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean space = false;
        for (int at = 0; at < text.length(); ) {
            int c = text.codePointAt(at);
            at += Character.charCount(c);
            int type = Character.getType(c);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c) || Character.isISOControl(c)
                    || type == Character.FORMAT) {
                space = out.length() > 0;
                continue;
            }
            if (space) out.append(' ');
            space = false;
            out.appendCodePoint(c);
        }
        return out.toString();
    }

    private static boolean mixed(String run) {
        return run.chars().anyMatch(Character::isDigit) && run.chars().anyMatch(Character::isLetter);
    }
}
