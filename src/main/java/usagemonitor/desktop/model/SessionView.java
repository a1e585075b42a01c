package usagemonitor.desktop.model;

import usagemonitor.core.ContextFill;
import usagemonitor.core.Light;
import usagemonitor.core.TokenBreakdown;
import usagemonitor.desktop.transcripts.Avoidable;
import usagemonitor.desktop.transcripts.Session;
import usagemonitor.desktop.transcripts.TopUses;

/** One session, reduced to what a row needs to show. */
public final class SessionView {

    public final String sessionId;

    /** The session's title, else the project folder, else a short form of the session id. */
    public final String label;

    /** The session's name, or null when it has none. */
    public final String name;

    /** Position of the row once numbered, or 0. */
    public final int number;

    public final Light light;

    /** Why the session is in this state, in one line. */
    public final String reason;

    /** Tokens this session used in the account's five-hour window. */
    public final double tokens5h;

    /** This session's percentage of the account's tokens over the week, or -1 when not known. */
    public final double weekShare;

    public final long lastActivityMillis;

    /** Seen recently in the status line. */
    public final boolean seenInStatusLine;

    /** A tool call has been pending for long enough that Claude Code may be waiting for the user. */
    public final boolean mayBeWaitingForYou;

    public final SessionGroup group;

    /** Read from the transcript, or {@link Session.Details#NONE}. */
    public final Session.Details details;

    /** First appearance in the session log, or -1 when it is not in it. */
    public final long startedMillis;

    /** The project folder's own name, or null. */
    public final String project;

    /** When this session's activity ended, or -1 while it is still open. */
    public final long endedMillis;

    /** When this session last did anything, or -1. */
    public final long quietSince;

    /** How full this session's working context is as the context bar draws it. */
    public final ContextFill context;

    /**
     * The absolute token count this session compacts at, when the user has set one, so the context bar can show
     * where compaction lands. Null when unset.
     */
    public final Long compactSetting;

    /** Whether {@link #compactSetting} was found in a settings file. False means it was supplied instead. */
    public final boolean compactFound;

    /** What this session's context was measured at, before any compact setting is applied. */
    public final ContextFill measured;

    /** What this session spent its tokens on, read from the transcript. See {@link TopUses}. */
    public final TopUses topUses;

    /** How much of that was spent on things it did not need to. See {@link Avoidable}. */
    public final Avoidable.Summary avoidable;

    /** What this session spent its tokens on, by kind. */
    public final TokenBreakdown tokens;


    SessionView(String sessionId, String label, Light light, String reason, double tokens5h,
                long lastActivityMillis, boolean seenInStatusLine, boolean mayBeWaitingForYou) {
        this(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                Session.Details.NONE, -1, null);
    }

    SessionView(String sessionId, String label, Light light, String reason, double tokens5h,
                long lastActivityMillis, boolean seenInStatusLine, boolean mayBeWaitingForYou,
                Session.Details details, long startedMillis, String project) {
        this(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou, details, startedMillis, project, null, 0);
    }

    SessionView(String sessionId, String label, Light light, String reason, double tokens5h,
                long lastActivityMillis, boolean seenInStatusLine, boolean mayBeWaitingForYou,
                Session.Details details, long startedMillis, String project, String name, int number) {
        this(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, -1);
    }

    SessionView(String sessionId, String label, Light light, String reason, double tokens5h,
                long lastActivityMillis, boolean seenInStatusLine, boolean mayBeWaitingForYou,
                Session.Details details, long startedMillis, String project, String name, int number, long endedMillis) {
        this(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, endedMillis, -1, null, NO_TOKENS, null, false, null, TopUses.NONE, Avoidable.NONE, -1);
    }

    private SessionView(String sessionId, String label, Light light, String reason, double tokens5h,
                        long lastActivityMillis, boolean seenInStatusLine, boolean mayBeWaitingForYou,
                        Session.Details details, long startedMillis, String project, String name, int number, long endedMillis, long quietSince, ContextFill context,
                        TokenBreakdown tokens,
                        Long compactSetting, boolean compactFound, ContextFill measured, TopUses topUses, Avoidable.Summary avoidable, double weekShare) {
        this.weekShare = weekShare >= 0 ? weekShare : -1;
        this.avoidable = avoidable == null ? Avoidable.NONE : avoidable;
        this.topUses = topUses == null ? TopUses.NONE : topUses;
        this.compactSetting = compactSetting;
        this.compactFound = compactFound;
        this.measured = measured;
        this.context = context;
        this.tokens = tokens == null ? NO_TOKENS : tokens;
        this.quietSince = quietSince > 0 ? quietSince : -1;
        this.endedMillis = endedMillis > 0 ? endedMillis : -1;
        this.name = name == null || name.isBlank() ? null : name;
        this.number = number;
        this.sessionId = sessionId;
        this.label = label;
        this.light = light;
        this.reason = reason;
        this.tokens5h = tokens5h;
        this.lastActivityMillis = lastActivityMillis;
        this.seenInStatusLine = seenInStatusLine;
        this.mayBeWaitingForYou = mayBeWaitingForYou;
        this.group = endedMillis > 0 ? SessionGroup.CLOSED : SessionGroup.of(light, mayBeWaitingForYou);
        this.details = details;
        this.startedMillis = startedMillis;
        this.project = project == null || project.isBlank() ? null : project;
    }

    public SessionView numbered(int number, String label) {
        return new SessionView(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, this.name, number, endedMillis, quietSince, context, tokens, compactSetting,
                compactFound, measured, topUses, avoidable, weekShare);
    }

    SessionView quietSince(long when) {
        return new SessionView(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, endedMillis, when, context, tokens, compactSetting,
                compactFound, measured, topUses, avoidable, weekShare);
    }

    public SessionView closedAt(long endedMillis) {
        return new SessionView(sessionId, label, Light.GREEN, reason, tokens5h, lastActivityMillis, seenInStatusLine, false,
                details, startedMillis, project, name, number, endedMillis, -1, context, tokens, compactSetting, compactFound, measured, topUses, avoidable, weekShare);
    }

    SessionView withContext(ContextFill context) {
        return new SessionView(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, endedMillis, quietSince, context, tokens, compactSetting,
                compactFound, context, topUses, avoidable, weekShare);
    }

    SessionView withCompactSetting(Long compactSetting) {
        return withCompactSetting(compactSetting, compactSetting != null, false);
    }

    SessionView withCompactSetting(Long compactSetting, ModelBuilder.CompactChoice choice) {
        if (compactSetting != null) return withCompactSetting(compactSetting, true, choice.use());
        // No setting was found: fall back to the value the user typed, if any.
        return withCompactSetting(choice.typed(), false, choice.use());
    }

    SessionView withCompactSetting(Long compactSetting, boolean found, boolean useIt) {
        return new SessionView(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, endedMillis, quietSince,
                ContextFill.choose(measured, compactSetting, useIt), tokens, compactSetting, compactSetting != null && found, measured, topUses, avoidable, weekShare);
    }

    private static final TokenBreakdown NO_TOKENS = new TokenBreakdown.Builder().build();

    public SessionView withTokens(TokenBreakdown tokens) {
        return new SessionView(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, endedMillis, quietSince, context, tokens, compactSetting,
                compactFound, measured, topUses, avoidable, weekShare);
    }

    /** Records the session's share of the week, or -1 when it is not known. */
    public SessionView withWeekShare(double weekShare) {
        return new SessionView(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, endedMillis, quietSince, context, tokens, compactSetting,
                compactFound, measured, topUses, avoidable, weekShare);
    }

    public SessionView withTopUses(TopUses topUses) {
        return new SessionView(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, endedMillis, quietSince, context, tokens, compactSetting,
                compactFound, measured, topUses, avoidable, weekShare);
    }

    public SessionView withAvoidable(Avoidable.Summary avoidable) {
        return new SessionView(sessionId, label, light, reason, tokens5h, lastActivityMillis, seenInStatusLine, mayBeWaitingForYou,
                details, startedMillis, project, name, number, endedMillis, quietSince, context, tokens, compactSetting,
                compactFound, measured, topUses, avoidable, weekShare);
    }

    /** True once its activity has ended. */
    public boolean closed() {
        return endedMillis > 0;
    }

    /**
     * This session's percentage of the given five-hour window total, or -1 when the total is zero or less.
     * See {@link usagemonitor.desktop.estimate.WindowKind#FIVE_HOUR}.
     */
    public double sharePct(double windowTokens) {
        return windowTokens <= 0 ? -1 : 100.0 * tokens5h / windowTokens;
    }

    /** Character for the plain-text view. */
    public String statusCode() {
        if (closed()) return "o";
        if (light == Light.RED) return "r";
        if (mayBeWaitingForYou) return "a";
        return light.code;
    }
}
