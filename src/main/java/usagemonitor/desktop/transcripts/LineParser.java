/*
 * Turns one JSON transcript line into an Entry by branching on its "type" field. User lines are
 * classified from their content, and tool answers also get a failure flag and a hashed summary of
 * any file read. Assistant lines become either an error entry or an entry carrying usage, a dedup
 * key, tool names, work bits, uses and an optional detail. Title lines are redacted and capped,
 * and system lines yield a compaction or error entry. Any other type is ignored but keeps its
 * time, session and cwd. The sidechain flag is applied last, on top of whatever parseObject built.
 */
package usagemonitor.desktop.transcripts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import usagemonitor.core.IsoTime;
import usagemonitor.core.WorkKinds;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.text.Redact;

// One transcript line, parsed far enough to name an event.
//
// A line that is blank or not valid JSON yields null.
public final class LineParser {
    /**
     * Assistant lines naming this model never get usage or a usage key, so hasUsage is false for
     * them.
     */
    static final String SYNTHETIC_MODEL = "<synthetic>";
    /**
     * Matched as a prefix after leading whitespace is stripped, so the rest of the marker may
     * vary.
     */
    static final String INTERRUPT_PREFIX = "[Request interrupted by user";

    // Provider-assigned machine codes only.
    private static final Pattern ERROR_CODE = Pattern.compile("[A-Za-z0-9_.-]{1,40}");
    /**
     * The limit handed to Redact.line for both kinds of title.
     */
    public static final int MAX_TITLE = 80;

    // Token counts above this are treated as malformed data and read as 0.
    static final long MAX_COUNT = 1_000_000_000_000L;

    /**
     * Only static methods; never instantiated.
     */
    private LineParser() {
    }

    public static Entry parse(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        Map<String, Object> object;
        try {
            object = Json.parseObject(line);
        } catch (JsonException e) {
            return null;
        }
        Entry entry = parseObject(object);
        // Only an explicit true sets the flag; a missing or false isSidechain leaves the default
        // false.
        return Boolean.TRUE.equals(Json.bool(object, "isSidechain")) ? entry.withSidechain(true) : entry;
    }

    private static Entry parseObject(Map<String, Object> object) {
        String type = Json.str(object, "type");
        long time = parseTime(Json.str(object, "timestamp"));
        String session = Json.str(object, "sessionId");
        String cwd = Json.str(object, "cwd");

        if ("user".equals(type)) {
            Entry entry = new Entry(userKind(object), time, null, null, null, session, cwd, null);
            // Only tool answers carry failure and file-read information; the other user kinds
            // return as they are.
            if (entry.kind != Entry.Kind.USER_TOOL_RESULT) {
                return entry;
            }
            boolean failed = toolFailed(object);
            // A failed tool result never has its file read looked at.
            return entry.withResult(failed, failed ? null : readResult(object));
        }
        if ("assistant".equals(type)) {
            return assistant(object, time, session, cwd);
        }
        if ("custom-title".equals(type) || "ai-title".equals(type)) {
            boolean user = "custom-title".equals(type);
            // Custom titles come from customTitle and AI titles from aiTitle; an empty result
            // after redaction is stored as no title.
            String title = Redact.line(Json.str(object, user ? "customTitle" : "aiTitle"), MAX_TITLE);
            return Entry.title(session, title.isEmpty() ? null : title, user);
        }
        if ("system".equals(type)) {
            String level = Json.str(object, "level");
            String subtype = Json.str(object, "subtype");
            // A compact_boundary with any trigger other than "auto" falls through to the ordinary
            // error check below.
            if ("compact_boundary".equals(subtype)) {
                // An automatic compaction, with the token count it started from.
                Map<String, Object> compactMetadata = Json.obj(object, "compactMetadata");
                long before = n(compactMetadata, "preTokens");
                if ("auto".equals(Json.str(compactMetadata, "trigger"))) {
                    return Entry.compacted(time, session, cwd, before);
                }
            }
            // The subtype becomes the error code only if it is code-shaped: "api_error" is kept,
            // while a subtype containing spaces gives a null code.
            boolean error = "error".equals(level) || "api_error".equals(subtype);
            return new Entry(
                    error ? Entry.Kind.SYSTEM_ERROR : Entry.Kind.IGNORE,
                    time,
                    null,
                    null,
                    null,
                    session,
                    cwd,
                    error ? code(subtype) : null);
        }
        return new Entry(Entry.Kind.IGNORE, time, null, null, null, session, cwd, null);
    }

    /**
     * An isMeta line is ignored outright. String content is classified by textKind, and block
     * lists are scanned in full before deciding.
     */
    private static Entry.Kind userKind(Map<String, Object> object) {
        if (Boolean.TRUE.equals(Json.bool(object, "isMeta"))) {
            return Entry.Kind.IGNORE;
        }
        Map<String, Object> message = Json.obj(object, "message");
        Object content = message == null ? null : message.get("content");
        if (content instanceof String text) {
            return textKind(text);
        }
        if (content instanceof List<?> blocks) {
            boolean result = false;
            Entry.Kind first = null;
            for (Object block : blocks) {
                String blockType = Json.str(block, "type");
                if ("tool_result".equals(blockType)) {
                    result = true;
                } else if ("text".equals(blockType)) {
                    String text = Json.str(block, "text");
                    Entry.Kind kind = textKind(text == null ? "" : text);
                    // The first text block's kind is kept, but a later interrupt replaces it. For
                    // example, blocks ["hi", "[Request interrupted by user]"] end as
                    // USER_INTERRUPT.
                    if (kind == Entry.Kind.USER_INTERRUPT || first == null) {
                        first = kind;
                    }
                }
            }
            // An interrupt trailing a tool result still means the user stopped the turn.
            if (first == Entry.Kind.USER_INTERRUPT) {
                return Entry.Kind.USER_INTERRUPT;
            }
            // Without an interrupt, any tool_result block wins over prompt text in the same line.
            if (result) {
                return Entry.Kind.USER_TOOL_RESULT;
            }
            // A list with neither text nor tool_result blocks, including an empty list, counts as
            // a prompt.
            return first == null ? Entry.Kind.USER_PROMPT : first;
        }
        // Missing content, or content that is neither a string nor a list, is not an event.
        return Entry.Kind.IGNORE;
    }

    @SuppressWarnings("unchecked")
    private static boolean toolFailed(Map<String, Object> object) {
        Map<String, Object> message = Json.obj(object, "message");
        Object content = message == null ? null : message.get("content");
        if (!(content instanceof List<?> blocks)) {
            return false;
        }
        for (Object block : blocks) {
            if ("tool_result".equals(Json.str(block, "type")) && Boolean.TRUE.equals(Json.bool(block, "is_error"))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static Entry.Read readResult(Map<String, Object> object) {
        Map<String, Object> result = Json.obj(object, "toolUseResult");
        if (result == null || !"text".equals(Json.str(result, "type"))) {
            return null;
        }
        Map<String, Object> file = Json.obj(result, "file");
        String part = file == null ? null : Json.str(file, "filePath");
        String text = file == null ? null : Json.str(file, "content");
        Long lines = file == null ? null : Json.lng(file, "numLines");
        Long first = file == null ? null : Json.lng(file, "startLine");
        Long total = file == null ? null : Json.lng(file, "totalLines");
        if (part == null
                || text == null
                || lines == null
                || first == null
                || total == null
                || lines < 1
                || first < 1
                || total < 1) {
            return null;
        }
        String range = first == 1 && lines >= total ? "whole" : first + "\n" + lines;
        // Tokens are estimated as characters divided by four, rounded up: 10 characters give (10 +
        // 3) / 4 = 3.
        return new Entry.Read(
                sha256(part + "\n" + range),
                sha256(text),
                (text.length() + 3) / 4);
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is part of every Java", e);
        }
    }

    /**
     * Any text that is neither an interrupt nor harness bookkeeping counts as a human prompt, even
     * when it is empty.
     */
    private static Entry.Kind textKind(String text) {
        String trimmed = text.stripLeading();
        if (trimmed.startsWith(INTERRUPT_PREFIX)) {
            return Entry.Kind.USER_INTERRUPT;
        }
        // Harness bookkeeping (slash-command echoes, local command output): not a human turn.
        if (trimmed.startsWith("<command-") || trimmed.startsWith("<local-command-")) {
            return Entry.Kind.IGNORE;
        }
        return Entry.Kind.USER_PROMPT;
    }

    private static Entry assistant(Map<String, Object> object, long time, String session, String cwd) {
        Map<String, Object> message = Json.obj(object, "message");
        String model = Json.str(message, "model");
        // A failed request is an assistant line with isApiErrorMessage set or an error field;
        // only an error name shaped like a machine code is kept.
        Object error = object.get("error");
        if (Boolean.TRUE.equals(Json.bool(object, "isApiErrorMessage")) || error != null) {
            // The code comes from a string error or from an error object's "type". When it is not
            // code-shaped or absent, the entry falls back to "api_error".
            String code = error instanceof String s
                    ? code(s)
                    : code(Json.str(error, "type"));
            return new Entry(Entry.Kind.ASSISTANT_ERROR, time, null, null, model, session, cwd,
                    code == null ? "api_error" : code);
        }
        String key = null;
        Usage usage = null;
        Map<String, Object> raw = Json.obj(message, "usage");
        // With no usage object, or with the synthetic model, both key and usage stay null.
        if (raw != null && !SYNTHETIC_MODEL.equals(model)) {
            usage = new Usage(
                    n(raw, "input_tokens"),
                    n(raw, "cache_creation_input_tokens"),
                    n(raw, "cache_read_input_tokens"),
                    n(raw, "output_tokens"));
            String id = Json.str(message, "id");
            String requestId = Json.str(object, "requestId");
            if (id != null) {
                // The key is "id|requestId", and a missing requestId leaves "id|". Lines sharing
                // both values get the same key, which is what deduplication compares.
                key = id + "|" + (requestId == null ? "" : requestId);
            } else if (Json.str(object, "uuid") != null) {
                // A usage entry without a message id is still counted, keyed by the line's uuid.
                key = "uuid|" + Json.str(object, "uuid");
            }
        }
        // The same content list feeds the kind, the work bits, the tool names and the uses.
        Entry entry = new Entry(assistantKind(message), time, key, usage, model, session, cwd, null,
                false, work(message))
                .withTools(tools(message))
                .withUses(TopUses.of(message));
        // A detail that fails to extract is dropped rather than failing the line.
        Detail detail;
        try {
            detail = Detail.of(message);
        } catch (RuntimeException e) {
            detail = null;
        }
        return detail == null ? entry : entry.withDetail(detail);
    }

    /**
     * The kinds of work this turn's tool calls did, as a bit set decided by {@link WorkKinds}
     * from the tool names and shell command text.
     */
    static int work(Map<String, Object> message) {
        // Only tool_use blocks contribute; with no content list the result is 0.
        List<?> content = Json.list(message, "content");
        int work = 0;
        if (content != null) {
            for (Object block : content) {
                if ("tool_use".equals(Json.str(block, "type"))) {
                    // The command is read only when the block is a map; otherwise WorkKinds gets a
                    // null command.
                    Object input = block instanceof Map<?, ?> map ? map.get("input") : null;
                    work |= WorkKinds.of(Json.str(block, "name"), Json.str(input, "command")).bit();
                }
            }
        }
        return work;
    }

    /** The tool names in this turn, in order. */
    static List<String> tools(Map<String, Object> message) {
        // Blank or missing names are skipped; an empty, mutable list is returned when there is no
        // content.
        List<?> content = Json.list(message, "content");
        List<String> tools = new ArrayList<>();
        if (content == null) {
            return tools;
        }
        for (Object block : content) {
            String name = "tool_use".equals(Json.str(block, "type")) ? Json.str(block, "name") : null;
            if (name != null && !name.isBlank()) {
                tools.add(name);
            }
        }
        return tools;
    }

    /**
     * The checks run in order: a tool_use stop reason, then a trailing tool_use block, then any
     * other stop reason except pause_turn. For example, "end_turn" with a last tool_use block
     * still yields ASSISTANT_TOOL_USE.
     */
    private static Entry.Kind assistantKind(Map<String, Object> message) {
        String stop = Json.str(message, "stop_reason");
        if ("tool_use".equals(stop)) {
            return Entry.Kind.ASSISTANT_TOOL_USE;
        }
        List<?> content = Json.list(message, "content");
        if (content != null && !content.isEmpty()
                && "tool_use".equals(Json.str(content.get(content.size() - 1), "type"))) {
            return Entry.Kind.ASSISTANT_TOOL_USE;
        }
        if (stop != null && !"pause_turn".equals(stop)) {
            return Entry.Kind.ASSISTANT_DONE;
        }
        // No stop reason, or a paused turn: the reply is not finished yet.
        return Entry.Kind.ASSISTANT_OPEN;
    }

    /**
     * A count that is missing, negative or above MAX_COUNT reads as 0; for example, -1 becomes 0.
     */
    private static long n(Map<String, Object> map, String key) {
        Long value = Json.lng(map, key);
        return value == null || value < 0 || value > MAX_COUNT ? 0 : value;
    }

    /**
     * Keeps only 1 to 40 letters, digits, underscores, dots or hyphens; anything else, including
     * null, gives null.
     */
    private static String code(String code) {
        return code != null && ERROR_CODE.matcher(code).matches() ? code : null;
    }

    static long parseTime(String timestamp) {
        return IsoTime.millis(timestamp);
    }
}
