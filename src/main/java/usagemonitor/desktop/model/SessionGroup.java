/*
 * Sorts a session row into one of four headed groups; of() never returns CLOSED, so that group
 * must be chosen elsewhere.
 */
package usagemonitor.desktop.model;

import usagemonitor.core.Light;

/** Where a row sits in the Sessions view. */
public enum SessionGroup {
    NEEDS_ATTENTION("Needs attention"),
    WORKING("Working"),
    IDLE("Idle"),
    CLOSED("Closed today");

    public final String title;

    SessionGroup(String title) {
        this.title = title;
    }

    public static SessionGroup of(Light light, boolean mayBeWaitingForYou) {
        // Red or waiting is checked first, so a yellow session that may be waiting lands in
        // NEEDS_ATTENTION, not WORKING.
        if (light == Light.RED || mayBeWaitingForYou) return NEEDS_ATTENTION;
        return light == Light.YELLOW ? WORKING : IDLE;
    }
}
