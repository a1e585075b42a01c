package usagemonitor.desktop.view;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import usagemonitor.core.OtherUsage;
import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.WorkKinds;
import usagemonitor.core.json.Json;
import usagemonitor.desktop.estimate.Calibration;
import usagemonitor.desktop.estimate.Estimator;
import usagemonitor.desktop.estimate.TokenSeries;
import usagemonitor.desktop.estimate.WindowKind;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.ModelBuilder;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.other.OtherTiles;
import usagemonitor.desktop.statusline.Snapshot;
import usagemonitor.desktop.transcripts.Entry;
import usagemonitor.desktop.transcripts.LineParser;
import usagemonitor.desktop.transcripts.Session;
import usagemonitor.desktop.transcripts.Usage;
import usagemonitor.desktop.transcripts.UsageRecord;

/**
 * Invented numbers shown in demo mode, which can never be mistaken for real
 * usage: a banner says DEMO.
 *
 * <p>Everything goes through the same ModelBuilder as real data, so what is
 * shown here is what the real tool produces.
 */
public final class DemoData {

    /** Shown on the banner while demo mode plays: what you are looking at is not real. */
    public static final String BANNER = "DEMO: invented numbers, not your usage";

    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60_000L;
    private static final long HOUR = 60L * MIN;

    /** The invented model. */
    static final String MODEL = "demo-sonnet-5-5";

    private DemoData() { }

    /** The two invented accounts the demo shows. */
    public static List<AccountView> views(long now) {
        return List.of(accountA(now), accountB(now));
    }

    /** An account with three sessions and a rising 5-hour history. */
    static AccountView accountA(long now) {
        // The 5-hour window resets in 110 minutes, and every reading below shares this reset, so
        // they count as one window.
        long fiveReset = now + 110 * MIN;
        long weekReset = now + 72 * HOUR;
        // Three readings in the same window, the percent rising.
        List<Snapshot> readings = List.of(
                snap(now - 100 * MIN, 40.0, fiveReset, 31.0, weekReset),
                snap(now - 40 * MIN, 58.0, fiveReset, 31.0, weekReset),
                snap(now - 2 * MIN, 72.0, fiveReset, 31.0, weekReset));
        // The readings are in time order, so the last one is the latest.
        Snapshot latest = readings.get(readings.size() - 1);
        // Insertion order keeps the sessions in the order they are put.
        Map<String, Session> active = new LinkedHashMap<>();
        // read() wraps said() because said() builds a new Session, so a context read attached
        // first would be lost.
        put(active, read(said(
                        session("demo-a-1", Entry.Kind.USER_PROMPT,
                                now - 5_000, "/demo/demo-website"),
                        now - 2 * MIN, "The header now wraps on small screens.",
                        "Checking the menu on phones", 3, 5, "header.css", "menu.html"),
                now - 2 * MIN, 136_000L));
        put(active, read(said(
                        session("demo-a-2", Entry.Kind.ASSISTANT_TOOL_USE,
                                now - 3 * MIN, "/demo/demo-api"),
                        now - 4 * MIN, "Next I'll run the tests for the new endpoint.",
                        "", 0, 0, "orders.py"),
                now - 4 * MIN, 62_000L));
        // A session with neither a message nor a context read.
        put(active, session("demo-a-3", Entry.Kind.ASSISTANT_DONE,
                now - 12 * MIN, "/demo/demo-notes"));
        TokenSeries series = new TokenSeries(List.of(
                rec("a1", "demo-a-1", now - 20 * MIN, 6_000),
                rec("a2", "demo-a-2", now - 30 * MIN, 3_000),
                rec("a3", "demo-a-3", now - 50 * MIN, 1_000)));
        AccountView view = ModelBuilder.build("demo-a", "Demo A", new ModelBuilder.Inputs(
                        active, Map.of(), latest,
                        latest, false, 0, readings),
                new Estimator(), series, now);
        // The first session gets an invented token breakdown.
        List<SessionView> sessions = new ArrayList<>();
        // Only demo-a-1 gets the invented breakdown. The others pass through unchanged.
        for (SessionView s : view.sessions) {
            sessions.add(s.sessionId.equals("demo-a-1")
                    ? s.withTokens(demoTokens()) : s);
        }
        // The closed sessions built by ModelBuilder are kept as they are.
        return view.withSessions(sessions, view.closed);
    }

    /** An account whose estimator is given a 5-hour calibration. */
    static AccountView accountB(long now) {
        long reset = now + 4 * HOUR;
        // A single reading 20 minutes old: 12% of the 5-hour window and 71% of the 7-day one.
        Snapshot latest = snap(now - 20 * MIN, 12.0, reset, 71.0, now + 20 * HOUR);
        Map<String, Session> active = new LinkedHashMap<>();
        put(active, read(session("demo-b-1", Entry.Kind.ASSISTANT_DONE,
                now - 6 * MIN, "/demo/demo-docs"), now - 6 * MIN, 30_000L));
        TokenSeries series = new TokenSeries(List.of(
                rec("b1", "demo-b-1", now - 5 * MIN, 3_000)));
        // An invented calibration ratio for the 5-hour window.
        Estimator est = new Estimator(Map.of(WindowKind.FIVE_HOUR,
                new Calibration.Ratio(0.001, reset, now - HOUR)));
        return ModelBuilder.build("demo-b", "Demo B", new ModelBuilder.Inputs(active,
                        Map.of(), latest, latest,
                        false, 0, List.of(latest)),
                est, series, now);
    }

    /** An invented account with no 5-hour window, only the 7-day one. */
    public static AccountView withoutFiveHour(long now) {
        // A null 5-hour window is what leaves this account without a 5-hour limit.
        Snapshot latest = new Snapshot(now - 3 * MIN, null, MODEL,
                null,
                new Snapshot.Window(38.0, now + 2 * 24 * HOUR), now - 6 * HOUR);
        Map<String, Session> active = new LinkedHashMap<>();
        put(active, read(session("demo-c-1", Entry.Kind.ASSISTANT_DONE,
                now - 4 * MIN, "/demo/demo-app"), now - 4 * MIN, 82_000L));
        TokenSeries series = new TokenSeries(List.of(
                rec("c1", "demo-c-1", now - 4 * MIN, 2_000)));
        return ModelBuilder.build("demo-c", "Demo C",
                new ModelBuilder.Inputs(active,
                        Map.of(), latest,
                        latest, false, 0, List.of(latest)),
                new Estimator(), series, now);
    }

    private static Snapshot snap(long at, double fiveUsed, long fiveReset,
                                 double weekUsed, long weekReset) {
        return new Snapshot(at, null, MODEL,
                new Snapshot.Window(fiveUsed, fiveReset),
                new Snapshot.Window(weekUsed, weekReset));
    }

    private static void put(Map<String, Session> map, Session s) {
        map.put(s.id(), s);
    }

    private static Session session(String id, Entry.Kind kind, long ts, String workDir) {
        Session s = new Session(id);
        s.apply(new Entry(kind, ts, null, null, MODEL, id, workDir, null), false);
        s.touched(ts);
        return s;
    }

    /** Attach one context read at a ts. */
    private static Session read(Session s, long at, long context) {
        // The context size goes in the third Usage slot. The message id is the session id plus
        // "-ctx".
        s.apply(new Entry(Entry.Kind.IGNORE, at, s.id() + "-ctx",
                new Usage(0, 0, context, 0), MODEL, s.id(), null, null), false);
        return s;
    }

    /**
     * Rebuilds the session with an assistant message, parsed the way a
     * transcript line is: the text, an optional todo list, and one edit per
     * file. The session's last kind, time and folder are kept.
     */
    private static Session said(Session s, long at, String phrase, String active,
                                int todosDone, int todoTotal, String... files) {
        List<Object> content = new ArrayList<>();
        content.add(Map.of("type", "text", "text", phrase));
        if (todoTotal > 0) {
            List<Object> todos = new ArrayList<>();
            for (int idx = 0; idx < todoTotal; idx++) {
                // Three done of five gives tasks 1 to 3 completed, 4 in progress and 5 pending.
                // Only the in-progress task carries the active phrase.
                String status = idx < todosDone ? "completed"
                        : idx == todosDone ? "in_progress" : "pending";
                todos.add(Map.of("content", "Demo task " + (idx + 1),
                        "status", status,
                        "activeForm", idx == todosDone
                                ? active : "Demo task " + (idx + 1)));
            }
            content.add(Map.of("type", "tool_use", "name", "TodoWrite",
                    "input", Map.of("todos", todos)));
        }
        for (String file : files) {
            content.add(Map.of("type", "tool_use", "name", "Edit",
                    "input", Map.of("file_path", "/demo/" + file)));
        }
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("type", "assistant");
        line.put("timestamp", Instant.ofEpochMilli(at).toString());
        line.put("sessionId", s.id());
        line.put("message", Map.of("model", MODEL, "stop_reason", "end_turn",
                "content", content));
        // The message is applied to a fresh session first. The old session's last kind, time and
        // folder are then reapplied, so they are what the rebuilt session ends on.
        Session withMessage = new Session(s.id());
        withMessage.apply(LineParser.parse(Json.write(line)), false);
        withMessage.apply(new Entry(s.lastKind(), s.lastKindTime(), null, null,
                MODEL, s.id(), "/demo/" + s.folderLabel(), null), false);
        // Keeps the original last write time, not the message's time.
        withMessage.touched(s.lastWriteMillis());
        return withMessage;
    }

    /** A usage record with a work kind picked from its message id. */
    private static UsageRecord rec(String messageId, String sessionId, long at, long tokens) {
        // Half the tokens go in the first Usage slot, so 6_000 puts 3_000 there. floorMod keeps
        // the index non-negative even for a negative hash, and the same id always picks the same
        // kind.
        return new UsageRecord(messageId, sessionId, at, MODEL,
                new Usage(tokens / 2, 0, 0, 0),
                DEMO_WORK[Math.floorMod(messageId.hashCode(), DEMO_WORK.length)],
                false, false);
    }

    /** The invented work kinds the records are spread over. */
    private static final int[] DEMO_WORK = {
            WorkKinds.Kind.BUILD.bit(), WorkKinds.Kind.BUILD.bit(),
            WorkKinds.Kind.TEST.bit(), WorkKinds.Kind.READ.bit(),
            WorkKinds.Kind.READ.bit(), 0, WorkKinds.Kind.OTHER.bit() };

    /** An invented token breakdown by tool; the numbers are made up. */
    static TokenBreakdown demoTokens() {
        TokenBreakdown.Builder b = new TokenBreakdown.Builder();
        String[] tools = { "Read", "Edit", "Bash", "Task", "Grep",
                "WebFetch", "mcp__demo-docs__search", "Write" };
        long[] fresh = { 640_000, 372_000, 289_000, 227_000,
                145_000, 103_000, 83_000, 62_000 };
        for (int i = 0; i < tools.length; i++) {
            // Each tool's total is split 14%, 11%, the remainder and 17%, with integer division.
            // The remainder absorbs rounding, so the four always sum to the total: 640_000 splits
            // into 89_600, 70_400, 371_200 and 108_800.
            b.add(List.of(tools[i]), false, fresh[i] * 14 / 100,
                    fresh[i] * 11 / 100,
                    fresh[i] - fresh[i] * 17 / 100
                            - fresh[i] * 14 / 100 - fresh[i] * 11 / 100,
                    fresh[i] * 17 / 100);
        }
        // Two fixed rows follow the per-tool ones: one with no tool names and one for Skill.
        b.add(List.of(), false, 14_420, 11_330, 59_740, 17_510);
        b.add(List.of("Skill"), false, 5_740, 4_510, 23_780, 6_970);
        return b.build();
    }

    /** The labels of every open session, account by account. */
    static List<String> labels(List<AccountView> accounts) {
        ArrayList<String> labels = new ArrayList<>();
        // Only open sessions are listed. Closed ones are not.
        accounts.forEach(a -> a.sessions.forEach(s -> labels.add(s.label)));
        return labels;
    }

    /** The invented other tile. */
    static List<OtherTiles.Shown> other(long now) {
        return List.of(new OtherTiles.Shown("Another AI (demo)",
                new OtherUsage.Reading(37.0, 184_000L,
                        now + 3 * HOUR + 20 * MIN, now - 6 * MIN), null, false));
    }
}
