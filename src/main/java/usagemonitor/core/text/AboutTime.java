package usagemonitor.core.text;

/**
 * How long a span of time reads as an estimate, so it is always "about".
 */
public final class AboutTime {

    private AboutTime() {}

    /**
     * The span, rounded down to minutes, hours with minutes, or days with hours.
     * Under a minute reads as "less than a minute".
     */
    public static String of(long millis) {
        // Negative spans count as zero. Every step rounds down: 90,061,000 ms is 1501 minutes, or
        // 25h 1m, and reads "about 1d 1h".
        long minutes = Math.max(0, millis) / 60000;
        if (minutes < 1) return "less than a minute";
        if (minutes < 60) return "about " + minutes + "m";

        long hours = minutes / 60;
        if (hours < 24) return "about " + hours + "h" + (minutes % 60 == 0 ? "" : " " + minutes % 60 + "m");

        long days = hours / 24;
        return "about " + days + "d" + (hours % 24 == 0 ? "" : " " + hours % 24 + "h");
    }
}
