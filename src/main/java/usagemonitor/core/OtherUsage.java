package usagemonitor.core;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Map;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.payload.LinkPayload;

/**
 * The contract of an "other usage" file: a small JSON file on this computer that another tool
 * writes. One file is one tile; the name the user gave it labels the tile.
 *
 * <p>Decoding is strict about the known fields: each is checked, so a broken writer gets a message
 * telling what's wrong. Other fields are simply ignored.
 */
public final class OtherUsage {
    /** A reading is stale once its own time is this far from the given moment. */
    public static final long STALE_MS = 4 * 3_600_000L;
    /** The most tiles. */
    public static final int MAX_TILES = 4;
    /** The most characters of a tile name. */
    public static final int MAX_NAME = 32;
    /** The largest usage file size in bytes. */
    public static final int MAX_FILE_BYTES = 16 * 1024;
    /** The largest accepted percent. */
    public static final double MAX_PCT = 1000.0;
    /** The largest accepted token count. */
    public static final long MAX_TOKENS = 1_000_000_000_000_000L;

    /** The file contract in words, for the user. */
    public static final String FORMAT = """
            Other AI usage: a tile you add and name, fed by a small JSON file on this computer \
            that another tool writes. Stintmon only reads the file. It never signs in anywhere or \
            calls any service.

            The file is one JSON object with these fields:
            percent: the share used, a number from 0 to 1000
            tokens: the tokens used, a whole number
            reset: when the limit resets, an ISO 8601 time with its offset, like \
            2026-11-21T04:00:00-07:00
            updated: when the numbers were written, the same kind of time

            percent or tokens must be there; the others may be left out (without updated, the \
            file's own time is used). Other fields are ignored: never shown, kept or sent. The \
            file must be a .json file with "usage" in its name, of at most 16 KB, not a link and \
            not in a hidden folder. A tile is greyed when its numbers are more than 4 hours old, \
            and hidden while its file is missing. Only the name you gave it and these numbers go \
            to a paired phone.

            Example: {"percent": 42.5, "reset": "2026-11-21T04:00:00-07:00", \
            "updated": "2026-11-20T09:15:00-07:00"}""";

    private OtherUsage() {}

    /**
     * One successful reading. {@code pct} and {@code tokens} are the file's own numbers, either may
     * be missing; {@code resetsAt} only when the file named one. {@code updatedAt} is the file's own
     * {@code updated}, or the given file time (epoch milliseconds) when there was none.
     */
    public record Reading(Double pct, Long tokens, Long resetsAt, long updatedAt) {
        /** Whether the reading is more than {@link #STALE_MS} away from the given moment. */
        public boolean stale(long lastMomentMs) {
            // With Math.abs, a reading dated more than four hours ahead (14,400,000 ms) also
            // counts as stale.
            return Math.abs(lastMomentMs - updatedAt) > STALE_MS;
        }
    }

    /** Why a file wasn't used: one sentence naming what is wrong. */
    public static final class FormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public FormatException(String message) {
            super(message);
        }
    }

    /**
     * Decodes one file. {@code fileTimeMs} stands in for "updated" when the file has none.
     *
     * @throws FormatException naming the field that's wrong
     */
    public static Reading parse(String text, long fileTimeMs) throws FormatException {
        Map<String, Object> o;
        try {
            o = Json.parseObject(text);
        } catch (JsonException | IllegalArgumentException e) {
            // Both kinds of parse failure give the same message.
            throw new FormatException("not one JSON object");
        }
        Double pct = null;
        // A field that is absent or null is skipped, and so are tokens, reset and updated below.
        if (o.get("percent") != null) {
            if (!(o.get("percent") instanceof Number n) || !Double.isFinite(n.doubleValue())
                    || n.doubleValue() < 0 || n.doubleValue() > MAX_PCT) {
                throw new FormatException("percent must be a number from 0 to 1000");
            }
            pct = n.doubleValue();
        }
        Long tokens = null;
        if (o.get("tokens") != null) {
            // Only a Long passes; any other Number type is refused.
            if (!(o.get("tokens") instanceof Long n) || n < 0 || n > MAX_TOKENS) {
                throw new FormatException("tokens must be a whole number from 0 up");
            }
            tokens = n;
        }
        // At least one of the two numbers is required; reset and updated alone are not enough.
        if (pct == null && tokens == null) {
            throw new FormatException("percent or tokens must be there");
        }
        Long resetsAt = o.get("reset") == null ? null : time(o.get("reset"), "reset");
        Long updatedAt = o.get("updated") == null ? null : time(o.get("updated"), "updated");
        // fileTimeMs is used only when the file has no updated field.
        return new Reading(pct, tokens, resetsAt, updatedAt != null ? updatedAt : fileTimeMs);
    }

    private static long time(Object v, String name) throws FormatException {
        if (v instanceof String s) {
            try {
                // An offset is required, so "2026-11-21T04:00:00" fails. ArithmeticException
                // covers times beyond the epoch-millisecond range.
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            } catch (DateTimeParseException | ArithmeticException ignored) {
                throw new FormatException(name + " must be a time with its offset, like 2026-11-21T04:00:00-07:00");
            }
        }
        // A value that isn't a string, such as a number of milliseconds, gets this message.
        throw new FormatException(name + " must be a time like 2026-11-21T04:00:00-07:00");
    }

    /**
     * Why a tile name can't be taken, or {@code null} when it can, as {@link LinkPayload} judges
     * names, with {@link #MAX_NAME} as the length limit.
     */
    public static String nameProblem(String name) {
        return LinkPayload.nameProblem(name, MAX_NAME);
    }
}
