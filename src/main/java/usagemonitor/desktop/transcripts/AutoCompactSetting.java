package usagemonitor.desktop.transcripts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import usagemonitor.core.json.Json;

/** Claude Code's `autoCompactWindow`, the tokens (100k–1M) it fills before auto-compacting. */
public final class AutoCompactSetting {
    public static final int MAX_BYTES = 256 * 1024;
    static final long LEAST = 100_000L;
    static final long MOST = 1_000_000L;
    private static final String KEY = "autoCompactWindow";

    private AutoCompactSetting() {}

    /**
     * Project ({@code .local} over shared) ahead of the global file, reading only the fields used.
     * Returns null when the first file that sets the value says "auto" or when no readable file sets it.
     */
    public static Long read(Path globalFile, Path projectDir, String model) {
        // List order is precedence: local project, shared project, then global. The first file
        // that sets a value decides.
        List<Path> files = new ArrayList<>();
        if (projectDir != null) {
            files.add(projectDir.resolve(".claude").resolve("settings.local.json"));
            files.add(projectDir.resolve(".claude").resolve("settings.json"));
        }
        if (globalFile != null) files.add(globalFile);
        for (Path file : files) {
            Object value = setting(file, model);
            // "auto" ends the search with null; it does not fall through to a later file.
            if (value != null) return "auto".equals(value) ? null : size(value);
        }
        return null;
    }

    /** A set `modelSettings.<model>` entry wins over the top-level one. */
    private static Object setting(Path file, String model) {
        Map<String, Object> settings;
        try {
            // A missing, oversized or unparsable file counts as unset, and the lookup moves on to
            // the next file.
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) return null;
            settings = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
        if (settings == null) return null;
        if (model != null) {
            Map<String, Object> modelSettings = Json.obj(settings, "modelSettings");
            Map<String, Object> entry = Json.obj(modelSettings, model);
            // A model entry wins only when it holds a non-null value; otherwise the top-level key
            // is used.
            if (entry != null && entry.get(KEY) != null) return entry.get(KEY);
        }
        return settings.get(KEY);
    }

    /** Tokens from a number or a human size ("300k", "0.5m", 150); a plain value read as thousands is scaled up. */
    public static Long size(Object value) {
        double tokens;
        if (value instanceof Number number) {
            tokens = number.doubleValue();
        } else if (value instanceof String text) {
            String number = text.strip().toLowerCase(Locale.ROOT);
            double scale = 1;
            if (number.endsWith("k")) {
                scale = 1_000;
                number = number.substring(0, number.length() - 1);
            } else if (number.endsWith("m")) {
                scale = 1_000_000;
                number = number.substring(0, number.length() - 1);
            }
            try {
                tokens = Double.parseDouble(number) * scale;
            } catch (NumberFormatException ignored) {
                return null;
            }
            // A suffixed value skips the thousands rule. "0.5m" gives 500,000, and "50k" gives
            // 50,000, which is clamped to 100,000.
            if (scale != 1) return bounded(tokens);
        } else {
            return null;
        }
        // An unsuffixed 200 or "200" becomes 200,000. Values of 50 or 1,500 are left as they are
        // and clamped to 100,000.
        if (tokens >= 100 && tokens <= 1_000) tokens *= 1_000;
        return bounded(tokens);
    }

    private static Long bounded(double tokens) {
        // Zero, negative, NaN and infinite values are null. Anything else is clamped, so 2,000,000
        // becomes 1,000,000.
        if (!(tokens > 0) || Double.isInfinite(tokens)) return null;
        return Math.max(LEAST, Math.min(MOST, Math.round(tokens)));
    }
}
