package usagemonitor.core.text;

import usagemonitor.core.ContextFill;

/**
 * Words for one session's possibly-avoidable use.
 */
public final class AvoidableWords {

    /** Standing caveat: these are estimates, not evidence of waste. */
    public static final String CAVEAT = "Estimates from this session's own records. Some of this use may have been needed.";

    private AvoidableWords() {}

    /** "Possibly avoidable: about 42k tokens" */
    public static String total(long tokens) {
        // The total line has no full stop, and each cause line below ends with one. Every count
        // goes through ContextFill.tokens, so a change there changes all these lines.
        return "Possibly avoidable: about " + ContextFill.tokens(tokens) + " tokens";
    }

    /** "Cache rebuilt after a 10-minute pause, about ..." */
    public static String cache(int reuseMinutes, long tokens) {
        // The minutes are printed as given and hyphenated, as in "a 10-minute pause".
        return "Cache rebuilt after a " + reuseMinutes + "-minute pause, about " + ContextFill.tokens(tokens) + " tokens.";
    }

    /** "Context read again just before an automatic compact, about ..." */
    public static String compact(long tokens) {
        return "Context read again just before an automatic compact, about " + ContextFill.tokens(tokens) + " tokens.";
    }

    /** "Retried after an error, about ..." */
    public static String retry(long tokens) {
        return "Retried after an error, about " + ContextFill.tokens(tokens) + " tokens.";
    }

    /** "Repeated reads: the same file content read again, about ..." */
    public static String repeated(long tokens) {
        // This wording and the one in same() are separate texts. Change each on its own.
        return "Repeated reads: the same file content read again, about " + ContextFill.tokens(tokens) + " tokens.";
    }

    /** "Same file read again, same content, about ..." */
    public static String same(long tokens) {
        return "Same file read again, same content, about " + ContextFill.tokens(tokens) + " tokens.";
    }
}
