package usagemonitor.desktop.insights;

import usagemonitor.core.text.AboutTime;

/**
 * The one spoken form every insights line uses for a span of time.
 */
public final class Durations {
    private Durations() {
    }

    /** A span of time, spoken. */
    public static String about(long millis) {
        // Keeps every insights line on the same wording for spans.
        return AboutTime.of(millis);
    }
}
