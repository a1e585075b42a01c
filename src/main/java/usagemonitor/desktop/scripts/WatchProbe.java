package usagemonitor.desktop.scripts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.platform.WinPrograms;

/**
 * Reads facts about watched automation (scheduled tasks and running
 * programs) out of Windows. The watch list goes in through environment
 * variables and the answer comes back as one JSON object -- nothing from
 * user text is ever spliced into the PowerShell. The run is hidden and
 * bounded in time and output size.
 */
public final class WatchProbe {

    /** Environment variable carrying the tasks to report on, one per line. */
    static final String TASKS_ENV = "stintmon".toUpperCase(Locale.ROOT) + "_WATCH_TASKS";

    /** Environment variable carrying the process watches, "s:" and "f:" prefixed. */
    static final String PROCS_ENV = "stintmon".toUpperCase(Locale.ROOT) + "_WATCH_PROCS";

    /** Hard ceiling on the PowerShell run, so a slow or hung probe never sticks. */
    static final long TIMEOUT_MS = 30_000L;

    /** Largest output the probe accepts. */
    static final int MAX_OUTPUT = 256 * 1024;

    /** LastTaskResult for "the task is running right now". */
    static final long RESULT_RUNNING = 267009L;

    /** LastTaskResult for "the task has never run". */
    static final long RESULT_NEVER_RAN = 267011L;

    /** The state of one watched entry as read at probe time. */
    public enum Status { RUNNING, READY, QUEUED, DISABLED, NOT_FOUND, NOT_RUNNING, UNKNOWN }

    /** One watched entry with what its watch found. */
    public record Seen(WatchList.Entry entry, Status status, Long lastRunMillis,
                       Long lastResult, int programs) {

        /** Short wording of the status for the UI. */
        public String statusText() {
            return switch (status) {
                // Tasks always carry 0 programs. For scripts and folders the count shows only
                // above one, e.g. "Running · 3 programs".
                case RUNNING -> entry.kind() == WatchList.Kind.TASK ? "Running"
                        : "Running" + (programs > 1 ? " \u00b7 " + programs + " programs" : "");
                case READY -> "Ready";
                case QUEUED -> "Queued";
                case DISABLED -> "Disabled";
                case NOT_FOUND -> "Not found";
                case NOT_RUNNING -> "Not running";
                case UNKNOWN -> "Unknown";
            };
        }

        /** The last run's result in plain words (tasks only), or "" when nothing is known. */
        public String resultText() {
            if (lastResult == null || entry.kind() != WatchList.Kind.TASK) {
                return "";
            }
            if (lastResult == 0) {
                return "Last run OK";
            }
            if (lastResult == RESULT_NEVER_RAN) {
                return "Never ran";
            }
            if (lastResult == RESULT_RUNNING) {
                return ""; // status already says it is running
            }
            // The mask shows a negative long as its 32-bit form: -2147024891 prints as 0x80070005.
            return "Last run failed (0x"
                    + Long.toHexString(lastResult & 0xFFFF_FFFFL).toUpperCase() + ")";
        }
    }

    /**
     * SilentlyContinue lets one unreadable task or process leave its fields null instead of
     * aborting the whole run. Empty strings from the trailing newline are dropped. Names match
     * bare or as path plus name, and only the first hit is taken. Last-run times in 2000 or
     * earlier become null. An "f:" path has its wildcards escaped. An "s:" value is used as a
     * -like pattern as written, so * and ? in it act as wildcards. -like ignores case.
     */
    static final String SCRIPT = String.join("\n",
            "$ErrorActionPreference = 'SilentlyContinue'",
            "$tasks = @(); $procs = @()",
            "$want = @(($env:" + TASKS_ENV + " -split \"`n\") | Where-Object { $_ -ne '' })",
            "$pats = @(($env:" + PROCS_ENV + " -split \"`n\") | Where-Object { $_ -ne '' })",
            "if ($want.Count -gt 0) {",
            "  $all = @(Get-ScheduledTask)",
            "  foreach ($n in $want) {",
            "    $t = $all | Where-Object { $_.TaskName -eq $n -or ($_.TaskPath + $_.TaskName) -eq $n } | Select-Object -First 1",
            "    if ($null -eq $t) { $tasks += [pscustomobject]@{ name = $n; found = $false }; continue }",
            "    $i = $t | Get-ScheduledTaskInfo",
            "    $last = $null",
            "    if ($i.LastRunTime -and $i.LastRunTime.Year -gt 2000) { $last = ([DateTimeOffset]$i.LastRunTime).ToUnixTimeMilliseconds() }",
            "    $tasks += [pscustomobject]@{ name = $n; found = $true; state = [string]$t.State; last = $last; result = [long]$i.LastTaskResult }",
            "  }",
            "}",
            "if ($pats.Count -gt 0) {",
            "  $cls = @(Get-CimInstance Win32_Process | ForEach-Object { $_.CommandLine } | Where-Object { $_ })",
            "  foreach ($p in $pats) {",
            "    $v = $p.Substring(2)",
            "    if ($p.StartsWith('f:')) { $like = '*' + [Management.Automation.WildcardPattern]::Escape($v) + '*' } else { $like = '*' + $v + '*' }",
            "    $c = @($cls | Where-Object { $_ -like $like }).Count",
            "    $procs += [pscustomobject]@{ pattern = $p; count = $c }",
            "  }",
            "}",
            "[pscustomobject]@{ tasks = $tasks; procs = $procs } | ConvertTo-Json -Depth 4 -Compress");

    /** Pure: the environment variables that carry one list into the probe. */
    static Map<String, String> env(WatchList list) {
        StringBuilder tasks = new StringBuilder();
        StringBuilder procs = new StringBuilder();
        for (WatchList.Entry entry : list.entries) {
            switch (entry.kind()) {
                // Values cannot contain a newline, because WatchList rejects control characters.
                // The trailing '\n' is filtered out by the script.
                case TASK -> tasks.append(entry.value()).append('\n');
                case SCRIPT -> procs.append("s:").append(entry.value()).append('\n');
                case FOLDER -> procs.append("f:").append(entry.value()).append('\n');
            }
        }
        Map<String, String> out = new HashMap<>();
        out.put(TASKS_ENV, tasks.toString());
        out.put(PROCS_ENV, procs.toString());
        return out;
    }

    /**
     * Pure: each watched entry matched with probe output, in list order.
     * Unreadable output or a missing item degrades to UNKNOWN.
     *
     * @param list watch list
     * @param output JSON string with current status
     * @return list of status records
     */
    static List<Seen> read(WatchList list, String output) {
        Map<String, Map<?, ?>> tasksByName = new HashMap<>();
        Map<String, Long> countsByPattern = new HashMap<>();
        try {
            // Strip removes the line break after the one-line compressed JSON.
            Map<String, Object> root = Json.parseObject(output.strip());
            for (Object task : items(root.get("tasks"))) {
                if (task instanceof Map<?, ?> map && map.get("name") instanceof String name) {
                    // The script echoes each name exactly as sent. Both sides are lower-cased in
                    // ROOT, so the lookup below still finds it.
                    tasksByName.put(name.toLowerCase(Locale.ROOT), map);
                }
            }
            for (Object proc : items(root.get("procs"))) {
                if (proc instanceof Map<?, ?> map && map.get("pattern") instanceof String pattern
                        && map.get("count") instanceof Number count) {
                    // The key keeps its "s:" or "f:" prefix, so one text watched as both script
                    // and folder stays two separate counts.
                    countsByPattern.put(pattern, count.longValue());
                }
            }
        } catch (JsonException | IllegalArgumentException ignored) {
            // Unreadable output: every entry degrades to UNKNOWN below.
        }
        List<Seen> seen = new ArrayList<>();
        for (WatchList.Entry entry : list.entries) {
            if (entry.kind() == WatchList.Kind.TASK) {
                seen.add(task(entry, tasksByName.get(entry.value().toLowerCase(Locale.ROOT))));
            } else {
                Long count = countsByPattern.get(
                        (entry.kind() == WatchList.Kind.FOLDER ? "f:" : "s:") + entry.value());
                // A pattern missing from the output means UNKNOWN, not zero. The count is held at
                // 999 before the int cast.
                seen.add(count == null ? unknown(entry)
                        : new Seen(entry, count > 0 ? Status.RUNNING : Status.NOT_RUNNING,
                                null, null, (int) Math.min(count, 999)));
            }
        }
        return seen;
    }

    /**
     * Pure: every entry as UNKNOWN, for when there is no output for
     * {@link #read} to work with.
     *
     * @param list watch list
     * @return list of status records
     */
    static List<Seen> unknown(WatchList list) {
        return list.entries.stream().map(WatchProbe::unknown).toList();
    }

    private static Seen unknown(WatchList.Entry entry) {
        return new Seen(entry, Status.UNKNOWN, null, null, 0);
    }

    private static Seen task(WatchList.Entry entry, Map<?, ?> task) {
        if (task == null) {
            return unknown(entry);
        }
        // A missing "found" key falls through to reading the state.
        if (Boolean.FALSE.equals(task.get("found"))) {
            return new Seen(entry, Status.NOT_FOUND, null, null, 0);
        }
        // The strings are the Task Scheduler state names as the script renders them. Anything else
        // is UNKNOWN.
        Status state = switch (task.get("state") instanceof String s ? s : "") {
            case "Running" -> Status.RUNNING;
            case "Ready" -> Status.READY;
            case "Queued" -> Status.QUEUED;
            case "Disabled" -> Status.DISABLED;
            default -> Status.UNKNOWN;
        };
        Long last = task.get("last") instanceof Number n ? n.longValue() : null;
        Long result = task.get("result") instanceof Number n ? n.longValue() : null;
        return new Seen(entry, state, last, result, 0);
    }

    private static List<?> items(Object value) {
        if (value instanceof List<?> items) {
            return items;
        }
        // A lone object counts as a one-item list and null as none, so both output shapes parse
        // the same way.
        return value == null ? List.of() : List.of(value);
    }

    /**
     * Run the probe now: the current state of every watched entry, in list
     * order. Blocking -- call off the UI thread. A failed run yields an all-
     * UNKNOWN list.
     *
     * @param list watch list
     * @return list of status records
     */
    public static List<Seen> probe(WatchList list) {
        // An empty list never launches PowerShell.
        if (list.entries.isEmpty()) {
            return List.of();
        }
        String out = run(SCRIPT, env(list));
        return out == null ? unknown(list) : read(list, out);
    }

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Run a PowerShell script hidden and blocking: fixed argv
     * (-EncodedCommand keeps the script text out of every shell parser), the
     * given environment, a hard timeout, and a bounded stdout capture.
     * Returns the captured stdout, or null on any failure or off Windows.
     * Shared by the watch-list probe and the enable/disable switch.
     */
    public static String run(String script, Map<String, String> environment) {
        if (!windows()) {
            return null;
        }
        // -EncodedCommand takes Base64 of UTF-16LE text, not UTF-8.
        String encoded = Base64.getEncoder()
                .encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        String exe;
        try {
            exe = WinPrograms.powershell(Env.system()).toString();
        } catch (IOException e) {
            return null;
        }
        ProcessBuilder builder = new ProcessBuilder(
                exe, "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded);
        // These entries are added on top of the inherited environment and replace any variable
        // with the same name.
        builder.environment().putAll(environment);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        // Input comes from the Windows null device, so the child can never block waiting on stdin.
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("NUL")));
        Process process = null;
        try {
            process = builder.start();
            // Drain the pipe concurrently with the bounded wait so a flood of
            // output can never hang the wait, and cap the bytes kept.
            InputStream stdout = process.getInputStream();
            // The reader starts right after launch and runs on the common pool. Past the cap it
            // yields null, and the run returns null after the wait.
            var drain = CompletableFuture.supplyAsync(() -> {
                try {
                    return readCapped(stdout);
                } catch (IOException e) {
                    return null;
                }
            });
            // On timeout the finally block kills the child.
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return null;
            }
            // The child has exited. The 5 s bound covers a pipe still held open by anything it
            // started.
            byte[] bytes = drain.get(5, TimeUnit.SECONDS);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException | ExecutionException | TimeoutException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Only a child left running is killed: after a timeout, an interrupt or a stalled
            // drain.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /** Drain the stream up to {@link #MAX_OUTPUT} bytes; more aborts with an IOException. */
    private static byte[] readCapped(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 at end of stream. 0 cannot occur with a non-empty buffer.
        while ((read = in.read(buffer)) > 0) {
            // Exactly 262144 bytes are accepted. One more byte aborts the read.
            if (out.size() + read > MAX_OUTPUT) {
                throw new IOException("too much output");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
