package usagemonitor.desktop.link;

import java.util.Arrays;

/**
 * How often the status push goes, and which contents count as the same contents.
 */
final class SendPace {

    /** Gap before resending content identical to what was last sent. */
    public static final long HEARTBEAT_MS = 30_000;
    /** Gap before sending changed content of the same type while saving power. */
    public static final long SAVING_MS = 30_000;
    /** The coarse saver heartbeat. */
    public static final long SAVER_HEARTBEAT_MS = 120_000;
    /** Interval used while the screen is off. */
    public static final long SCREEN_OFF_MS = 300_000;

    /** The first byte is the status type. */
    private byte[] sentContent;
    private long sentAt;

    /** Whether what is pending should reach the watch now. */
    synchronized boolean due(byte[] content, boolean powerSaving, long now) {
        // Without power saving the changed-content gap is zero, so a change goes out at once while
        // identical content repeats every 30 seconds.
        return due(content, powerSaving ? SAVING_MS : 0, HEARTBEAT_MS, now);
    }

    /** Due when nothing was sent or the type changed; otherwise once the gap for same or changed content has passed. */
    synchronized boolean due(byte[] content, long changedGapMs, long sameGapMs, long now) {
        // Nothing sent yet, empty content, or a new type byte is always due, so the type byte is
        // only read when both arrays have one.
        if (sentContent == null || sentContent.length == 0 || content.length == 0
                || content[0] != sentContent[0]) {
            return true;
        }
        final long wantedGap = Arrays.equals(content, sentContent) ? sameGapMs : changedGapMs;
        // Sent at 1000 and identical at 31000, the gap is 30000, which meets HEARTBEAT_MS, so it
        // is due.
        return now - sentAt >= wantedGap;
    }

    synchronized boolean sentAny() {
        return sentContent != null;
    }

    /** Whether this content is exactly what was last sent. */
    synchronized boolean unchanged(byte[] content) {
        return sentContent != null && Arrays.equals(content, sentContent);
    }

    /** Remembers that this content was sent, and when. */
    synchronized void sent(byte[] content, long now) {
        this.sentContent = content;
        this.sentAt = now;
    }
}
