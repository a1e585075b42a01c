package usagemonitor.android.logic;

import java.util.LinkedHashMap;
import java.util.Map;

import usagemonitor.core.json.Json;

/**
 * How much of the open session the phone shows on the lock screen, whether
 * the app locks itself again after it has been away, and a pending cut-off
 * and lost report. By default details stay off the lock screen and the app
 * lock is off. All are saved in the phone's own file.
 */
public record PhoneSecurity(boolean hideOnLockScreen, boolean appLock, int lockMinutes, boolean lockOffered, long cutOffAtMillis, String lostBy) {
    /** The wait before the lock, in minutes, when none was chosen. */
    public static final int DEFAULT_LOCK_MINUTES = 5;

    /** A day, the longest wait there is. */
    public static final int MAX_LOCK_MINUTES = 24 * 60;

    /** The settings before any were chosen, and for a file that holds none. */
    public static final PhoneSecurity DEFAULT = new PhoneSecurity(true, false, DEFAULT_LOCK_MINUTES, false);

    /** Settings with values kept honest: a lock is at least a minute and at most a day. */
    public PhoneSecurity {
        // For example 0 becomes 1, and 2000 becomes 1440.
        lockMinutes = Math.max(1, Math.min(MAX_LOCK_MINUTES, lockMinutes));
        // A negative moment becomes 0, meaning nothing pending.
        cutOffAtMillis = Math.max(0, cutOffAtMillis);
        // A blank name is null, so toJson leaves it out and the report counts as seen.
        lostBy = lostBy == null || lostBy.isBlank() ? null : lostBy;
    }

    /** Settings with no cut-off pending and no lost report. */
    public PhoneSecurity(boolean hideOnLockScreen, boolean appLock, int lockMinutes, boolean lockOffered) {
        this(hideOnLockScreen, appLock, lockMinutes, lockOffered, 0);
    }

    /** Settings with no lost report. */
    public PhoneSecurity(boolean hideOnLockScreen, boolean appLock, int lockMinutes, boolean lockOffered, long cutOffAtMillis) {
        this(hideOnLockScreen, appLock, lockMinutes, lockOffered, cutOffAtMillis, null);
    }

    /** The same, with the lock screen setting changed. */
    public PhoneSecurity withHideOnLockScreen(boolean hide) {
        return new PhoneSecurity(hide, appLock, lockMinutes, lockOffered, cutOffAtMillis, lostBy);
    }

    /** The same, with the lock changed; either way the lock counts as offered. */
    public PhoneSecurity withAppLock(boolean lock) {
        // Setting the lock either way also marks it offered, so the offer isn't made again.
        return new PhoneSecurity(hideOnLockScreen, lock, lockMinutes, true, cutOffAtMillis, lostBy);
    }

    /** The same, with the wait before the lock changed. */
    public PhoneSecurity withLockMinutes(int minutes) {
        return new PhoneSecurity(hideOnLockScreen, appLock, minutes, lockOffered, cutOffAtMillis, lostBy);
    }

    /** The same, but the offer to lock has been made, without the lock being turned on. */
    public PhoneSecurity withLockOffered() {
        return new PhoneSecurity(hideOnLockScreen, appLock, lockMinutes, true, cutOffAtMillis, lostBy);
    }

    /** The same, with pairing to be cut off as of the given moment; 0 means nothing pending. */
    public PhoneSecurity withCutOff(long cutOffAt) {
        return new PhoneSecurity(hideOnLockScreen, appLock, lockMinutes, lockOffered, cutOffAt, lostBy);
    }

    /** The same, once the cut-off has been done. */
    public PhoneSecurity withCutOffSeen() {
        return withCutOff(0);
    }

    /** The same, with who reported the phone lost, kept until it has been seen. */
    public PhoneSecurity withLostBy(String admin) {
        return new PhoneSecurity(hideOnLockScreen, appLock, lockMinutes, lockOffered, cutOffAtMillis, admin);
    }

    /** The same, once the lost report has been seen. */
    public PhoneSecurity withLostSeen() {
        return withLostBy(null);
    }

    /**
     * Whether coming back at {@code now}, after being away since
     * {@code awaySince}, means asking again. 0 for {@code awaySince} always
     * asks while the lock is on.
     */
    public boolean locks(long awaySince, long now) {
        if (!appLock) return false;
        // 0 or any negative value means no known time away.
        if (awaySince <= 0) return true;
        // A clock set back counts as long enough.
        return now < awaySince || now - awaySince >= lockMinutes * 60_000L;
    }

    /** The settings as they are saved in the file. */
    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("hideOnLockScreen", hideOnLockScreen);
        json.put("appLock", appLock);
        json.put("lockMinutes", (long) lockMinutes);
        json.put("lockOffered", lockOffered);
        // Absent rather than 0 while no cut-off is pending.
        if (cutOffAtMillis > 0) json.put("cutOffAt", cutOffAtMillis);
        // Likewise for the lost report.
        if (lostBy != null) json.put("lostBy", lostBy);
        return json;
    }

    /**
     * Read back from the file. Missing settings take their defaults, and
     * anything that isn't a map gives {@link #DEFAULT}.
     */
    static PhoneSecurity fromJson(Object json) {
        // A non-map, including null, gives DEFAULT.
        if (!(json instanceof Map<?, ?>)) return DEFAULT;
        Boolean hide = Json.bool(json, "hideOnLockScreen");
        Long minutes = Json.lng(json, "lockMinutes");
        Long cutOffAt = Json.lng(json, "cutOffAt");
        // A missing hide setting means hidden. A missing lock or offer means false.
        return new PhoneSecurity(hide == null || hide, Boolean.TRUE.equals(Json.bool(json, "appLock")),
                minutes == null ? DEFAULT_LOCK_MINUTES : (int) Math.max(1, Math.min(MAX_LOCK_MINUTES, minutes)),
                Boolean.TRUE.equals(Json.bool(json, "lockOffered")), cutOffAt == null ? 0 : cutOffAt, Json.str(json, "lostBy"));
    }
}
