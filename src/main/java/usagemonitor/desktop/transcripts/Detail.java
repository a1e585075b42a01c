package usagemonitor.desktop.transcripts;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.json.Json;
import usagemonitor.core.text.Redact;

/**
 * What one assistant message says about the work: its last line of text, the open step of its checklist with the
 * checklist's tally, and the bare names of the files its tools used. The texts have anything that looks like a key,
 * password or email address taken out. A session folds these into its {@link Session.Details}.
 *
 * @param summary the last line of the message's text, or empty.
 * @param todo    the step in progress, else the next one, or empty.
 * @param files   the files the tools used, in the order they were called; bare names.
 */
public record Detail(String summary, String todo, int todoDone, int todoTotal, List<String> files) {

    /** The longest text kept, in characters. */
    static final int MAX_TEXT = 200;

    public Detail {
        files = List.copyOf(files);
    }

    /** The detail of an assistant message, or null when it says nothing worth keeping. */
    public static Detail of(Map<String, Object> message) {
        List<Object> content = Json.list(message, "content");
        if (content == null) return null;
        String summary = "";
        String todo = "";
        int done = 0;
        int total = 0;
        Set<String> files = new LinkedHashSet<>();
        for (Object block : content) {
            String type = Json.str(block, "type");
            Map<String, Object> input = Json.obj(block, "input");
            List<Object> todos = Json.list(input, "todos");
            if ("text".equals(type)) {
                String line = lastLine(Json.str(block, "text"));
                if (!line.isEmpty()) summary = Redact.line(line, MAX_TEXT);
            } else if (!"tool_use".equals(type)) {
                continue;
            } else if ("TodoWrite".equals(Json.str(block, "name")) && todos != null) {
                done = 0;
                total = todos.size();
                String working = null;
                String next = null;
                for (Object item : todos) {
                    String status = Json.str(item, "status");
                    if ("completed".equals(status)) {
                        done++;
                    } else if ("in_progress".equals(status) && working == null) {
                        String active = Json.str(item, "activeForm");
                        working = active == null || active.isBlank() ? Json.str(item, "content") : active;
                    } else if (next == null) {
                        next = Json.str(item, "content");
                    }
                }
                todo = Redact.line(working != null ? working : next, MAX_TEXT);
            } else {
                String name = fileName(Json.str(input, "file_path"));
                if (name.isEmpty()) name = fileName(Json.str(input, "notebook_path"));
                if (!name.isEmpty()) files.add(name);
            }
        }
        if (summary.isEmpty() && total == 0 && files.isEmpty()) return null;
        return new Detail(summary, todo, done, total, List.copyOf(files));
    }

    /** The last part of a path, either separator counting; empty for none or null. */
    public static String fileName(String path) {
        if (path == null) return "";
        String p = path.strip();
        int end = p.length();
        while (end > 0 && (p.charAt(end - 1) == '/' || p.charAt(end - 1) == '\\')) end--;
        int start = end == 0 ? 0 : Math.max(p.lastIndexOf('/', end - 1), p.lastIndexOf('\\', end - 1)) + 1;
        return p.substring(start, end);
    }

    /** The last line of a text that is not blank, stripped; empty when there is none. */
    private static String lastLine(String text) {
        if (text == null) return "";
        List<String> lines = text.strip().lines().toList();
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1).strip();
    }
}
