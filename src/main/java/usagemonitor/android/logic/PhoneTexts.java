/*
 * Holds the phone's user-facing wording, both fixed sentences and small builders that fill in a
 * computer name, a version, a list of computer names or battery figures. withoutLead strips a
 * feature-name prefix such as "App lock: " so a sentence can sit under a heading that already
 * names the feature. The battery warning reads two package-private constants that are null here,
 * so the public liveWarning uses the unmeasured wording until both hold numbers. about() embeds
 * WHAT_IS_SENT and WorkKinds.HELP, so editing either also changes the info dialog.
 */
package usagemonitor.android.logic;

import java.util.List;

import usagemonitor.core.WorkKinds;
import usagemonitor.core.link.PcName;

/**
 * Every sentence the phone shows about itself: settings and explanations,
 * disclosures, errors, questions to the user.
 */
public final class PhoneTexts
{
    /**
     * The private constructor keeps the class a holder of static members that cannot be
     * instantiated.
     */
    private PhoneTexts() {}

    /** Strips a leading feature lead-in, capitalising what follows. */
    public static String withoutLead(String sentence)
    {
        // LEADS is declared below, but static fields are set when the class initialises, before
        // any outside call can reach this loop. No needle is a prefix of another, so the order of
        // the list does not change the result.
        for (String lead : LEADS)
        {
            // The needle includes the colon and space, so "App lock" alone or "App locking" does
            // not match, while "App lock: off by default" does.
            String needle = lead + ": ";
            // The length check requires at least one character after the needle, so charAt(0)
            // below cannot go out of range; a sentence that is exactly "App lock: " comes back
            // unchanged. The sentence must not be null, since startsWith is called on it.
            if (sentence.startsWith(needle) && sentence.length() > needle.length())
            {
                // Everything after the needle is kept, so only the lead and its ": " are removed.
                String rest = sentence.substring(needle.length());
                // Only the first character is uppercased and the rest keeps its case. For example,
                // APP_LOCK becomes "Off by default. When on, opening the app...".
                return Character.toUpperCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        // A sentence with no listed lead, such as KEEP_SCREEN_ON, is returned as it is.
        return sentence;
    }

    /** The lead-ins stripped above. */
    private static final List<String> LEADS = List.of(
            "Stay connected",   "Reconnect after a restart", "App lock",  "Hide numbers on the lock screen", "Allow screenshots",
            "Floating dial", "Where the tokens went");

    /** The pairing procedure. */
    public static final String HOW_TO_PAIR = "To pair: on your computer, open Stintmon, choose Phone link..., turn the phone link on and press Pair a phone. Scan the code with this phone's camera and open the link. Or copy the link on the computer, send it to this phone yourself, copy it here and press Paste pairing code. The code works once and only for 10 minutes.";

    /**
     * This text is also appended to about(), so it appears both on its own and in the info dialog.
     */
    public static final String WHAT_IS_SENT = "Only numbers come to this phone: account and tile names you chose, percentages (also the share of each kind of work), reset times, status colors and numbered sessions. Never your prompts, commands, file contents or sign-in details, and no file or folder names unless you share session details (below). If you let the phone switch scripts on the computer, it also gets those scripts' names and whether they run, and for each watched task you chose to show here, the name you gave it, its state and when it last ran. Only if you turn on \"Share session details with my phone\" on the computer: what each session is called and is working on (short cleaned lines, and the session, project and file names unless you hide them), kept in memory only and gone when you turn it off or unpair. The connection is end-to-end encrypted.";

    /**
     * This text points the user to the computer-side Allow phone control setting, which
     * SCRIPTS_EMPTY below also names.
     */
    public static final String SCRIPTS_INFO = "Only scripts you allowed on the computer show here (on the computer: Scripts, then Allow phone control). This phone can only switch them on or off, signed with its pairing key. It never sees what they run and can't change them.";

    public static final String SCRIPTS_EMPTY = "No scripts are shared with this phone. To add one, open Scripts on the computer and turn on Allow phone control for it.";

    /**
     * This text refers to an All choice for listing every shared script, not only those that are
     * on.
     */
    public static final String SCRIPTS_NONE_RUNNING = "None of the shared scripts are on right now. Choose All to see every one.";

    public static final String SCRIPTS_WAITING = "Waiting for the computer's list of scripts.";

    public static final String HISTORY_NONE = "No history yet. Open the History page on your computer: it fills in as you work, and this tab shows it once the computer sends it.";

    public static final String HISTORY_HOW = "Your computer compares each finished 5-hour window's meter percent with the tokens it counted, weighted by model. Stintmon works this out on your PC from your own usage readings and token counts. It's an estimate, not an official figure, and it varies more than the weekly one.";

    /** Hint on the heat map. */
    public static final String HEAT_HINT = "Tap the map for more.";

    /** Label for the heat map's day view. */
    public static final String HEAT_DAY = "Day";

    public static final String HISTORY_HOW_WEEKLY = "Your computer compares each week's meter percent, once it reaches 10%, with the tokens it counted, weighted by model. The current week counts once it reaches 10% too. Stintmon works this out on your PC from your own usage readings and token counts. It's an estimate, not an official figure.";

    public static final String HISTORY_NAMES_OFF = "Models, projects and sessions show here when \"Share session details with my phone\" is on, on the computer's Link page (projects and sessions only without \"Hide file and project names\").";

    /**
     * This is the relay case where switching is not allowed through the relay;
     * SCRIPTS_THROUGH_RELAY below is the case where it is.
     */
    public static final String SCRIPTS_RELAY = "Through your relay this phone sees the numbers only. Switching works when it reaches the computer itself (the same Wi-Fi, USB, Bluetooth or your tunnel), or through your relay too if you turn that on at the computer: Phone link, \"Let my phones turn scripts on and off through my relay\".";

    public static final String SCRIPTS_THROUGH_RELAY = "Through your relay: switching works, and takes up to a minute. The scripts run on the computer; this phone only asks.";

    public static final String SCRIPT_EDIT_HELP = "Manage scripts on your own computer: change this script's name, description, repeat or time limit, or save a stopped copy. What it runs can only be changed on the computer, which checks every change and writes it in its log.";

    public static final String SCRIPTS_OFFLINE = "Switching needs a live connection: turn on Stay connected in Settings, with the computer on.";

    /**
     * The text starts with "Stay connected: ", which is in LEADS, so withoutLead turns it into
     * "Keeps the widget, tile and dial live...".
     */
    public static final String STAY_CONNECTED = "Stay connected: keeps the widget, tile and dial live and shows an ongoing notification. If your PC can't be reached for 10 minutes, it stops and tells you; open the app to reconnect. When off, the app checks only when you open it or the tile.";

    public static final String KEEP_SCREEN_ON = "Off by default. When it's on, the screen stays on while the app is open and showing, and goes back to normal when you leave the app or lock the phone. The floating dial and the background link aren't affected.";

    /**
     * The 30-second figure here also appears in the base sentence of liveWarning; both have to be
     * changed together.
     */
    public static final String LIVE_UPDATES = "Off by default, to save battery: your PC sends a change at most every 30 seconds, and at once when a limit passes an alert. When it's on, each change comes as soon as your PC has it.";

    public static final String AWAY_ONLY = "On by default. While you've used your PC in the last 2 minutes and it's showing alerts itself, your phone stays quiet, so one alert doesn't ring twice. Away from the PC, or when the link is down, your phone alerts as usual. \"Computer connection lost\" always shows.";

    /**
     * Measured live-update battery costs in percent per hour, with the
     * screen on and off, shown marked as estimated next to the toggle.
     * Null = not measured, so the warning says so instead of a number.
     */
    static final Double LIVE_COST_SCREEN_ON = null;
    /**
     * Both values are null, so liveWarning() gives the unmeasured wording. The two-argument form
     * and these fields are package-private, so code in this package can pass its own figures.
     */
    static final Double LIVE_COST_SCREEN_OFF = null;

    /**
     * withoutLead strips "Reconnect after a restart: ", which gives "Off by default. When it's
     * on...".
     */
    public static final String RECONNECT_AFTER_RESTART = "Reconnect after a restart: off by default. When it's on and Stay connected is on, the link to your PC starts again by itself after the phone restarts, with its notification. When it's off, open the app after a restart to reconnect.";

    /**
     * withoutLead strips "App lock: ", leaving "Off by default. When on, ...".
     */
    public static final String APP_LOCK = "App lock: off by default. When on, opening the app after it was left unused for the minutes you pick asks for your fingerprint, face or this phone's screen lock. The phone checks it with its own prompt; the app never sees your fingerprint, face or screen lock, only whether you passed. The widget, tile, floating dial and notifications follow their own settings.";

    public static final String APP_LOCK_OFFER = "Lock Stintmon with your fingerprint, face or this phone's screen lock? It asks when you open the app after a few minutes away. You can change this in Settings at any time.";

    public static final String APP_LOCK_NONE = "This phone has no screen lock, fingerprint or face set up, so the app lock cannot be turned on. Set up a screen lock in the phone's settings first.";

    public static final String CUT_OFF = "Your computer marked this phone as lost and cut it off. Stintmon's data on this phone (the pairing, the numbers, session details and the script list) was cleared; your settings here stay. Nothing else on the phone was changed. To use this phone again, pair it again from the computer.";

    /**
     * withoutLead strips "Hide numbers on the lock screen: ", leaving "On by default. While your
     * phone is locked...".
     */
    public static final String HIDE_ON_LOCK_SCREEN = "Hide numbers on the lock screen: on by default. While your phone is locked, notifications and the quick-settings tile show only the app's name, and the numbers appear once you unlock it.";

    /**
     * withoutLead strips "Allow screenshots: ", which gives "While session details from your
     * computer are on screen...".
     */
    public static final String ALLOW_SCREENSHOTS = "Allow screenshots: while session details from your computer are on screen, the app normally blocks screenshots, the recent-apps preview and screen sharing, because the details can show session and project names. Turn this on to take screenshots anyway; anything on screen can then end up in them.";

    /**
     * withoutLead strips "Floating dial: ", leaving "A small round dial over other apps...".
     */
    public static final String OVERLAY = "Floating dial: a small round dial over other apps. Drag it anywhere (it stays clear of the navigation buttons), or drag it onto the X at the bottom to close it. Tap it to open the app. Long-press for Open, Tuck and Close; tap the tucked tab to bring the dial back (opening the app brings it back too). Layout, accounts, size and opacity are below. Needs the \"Display over other apps\" permission; without it the widget, tile and notification still show your numbers.";

    public static final String OVERLAY_CLOSED = "Floating dial closed. To bring it back, turn on Show floating dial in Stintmon's Settings.";

    public static final String CLOSE_WARNING = "Close this warning. It comes back if it gets worse or in the next window.";

    public static final String OVERLAY_ASK = "To show the dial, turn on \"Display over other apps\" for Stintmon on the next screen, then come back.";

    public static final String OVERLAY_DENIED = "The dial stays off. The widget, tile and notification still show your numbers.";

    public static final String LOCAL_NETWORK = "Allow access to devices on your local network, so this phone can reach your computer.";

    public static final String LOCAL_NETWORK_DENIED = "Without local network access this phone cannot reach your computer. You can allow it later in the app's settings.";

    public static final String BLUETOOTH = "Allow Bluetooth (nearby devices), so this phone can also reach your computer over Bluetooth when there is no shared network.";

    public static final String BLUETOOTH_DENIED = "Without Bluetooth access this phone reaches your computer over the network only. You can allow it later in the app's settings.";

    public static final String UNPAIR = "Unpair this phone? It forgets the computer and its numbers. To also remove this phone on the computer, use Unpair in Phone link... there.";

    public static final String REDUCE_MOTION = "Stops the rain and the flicker of the rings. Nothing moves on its own.";

    public static final String OWN_PICTURE = "My picture: one photo from this phone, dimmed so the text stays readable. It stays in the app and is never sent anywhere.";

    // ------------------------------------------------------------------ link

    /** Link state when Stay connected is on. */
    public static String linkOn(boolean withOverlay)
    {
        // The sentence about the floating dial is added only when withOverlay is true; otherwise
        // the first sentence stands alone.
        return "Stay connected is on: the link runs in the background, even with its notification swiped away." + (withOverlay ? " Stop also turns off the floating dial." : "");
    }

    /** Lost-link message. */
    public static String lostPc(String pcName)
    {
        // The computer name goes through PcName.clean before it is put into the sentence.
        return "Lost " + PcName.clean(pcName) + ". Open the app to reconnect.";
    }

    /** Live-updates warning. */
    public static String liveWarning()
    {
        // This binds the two constants, so the estimate shows only once both are non-null.
        return liveWarning(LIVE_COST_SCREEN_ON, LIVE_COST_SCREEN_OFF);
    }

    /**
     * Parameterised form of the warning; the public form binds the
     * constants above, so an estimate only shows when both are set.
     */
    static String liveWarning(Double screenOn, Double screenOff)
    {
        // The base sentence ends with a space, so either ending can be appended directly.
        String base = "Live updates use more battery. Your PC sends each change as soon as it has it, instead of at most every 30 seconds, and your phone wakes for each one. ";
        // If only one of the two figures is known, no figure is shown at all, because an estimate
        // needs both.
        if (screenOn == null || screenOff == null)
        {
            // No estimate without a measurement.
            return base + "Its ESTIMATED cost hasn't been measured yet; yours may differ from what it will say.";
        }
        // For example, screenOn 2.0 and screenOff 1.25 give "about 2% battery per hour with the
        // screen on, about 1.3% with it off".
        return base + "ESTIMATED: about " + percent(screenOn) + " battery per hour with the screen on, about "
                + percent(screenOff) + " with it off, measured on one phone; yours may differ.";
    }

    /** A percentage with at most one decimal, whole numbers without one. */
    private static String percent(double value)
    {
        // Whole values are cast to long, so 2.0 prints as "2" rather than "2.0". Other values are
        // rounded to one decimal by scaling by ten; 1.25 becomes 12.5, rounds to 13 and ends as
        // 1.3.
        String text = value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(Math.round(value * 10.0) / 10.0);
        return text + "%";
    }

    /** Pairing confirmation. */
    public static String confirmPair(List<String> names, boolean hasOtherPc)
    {
        // The names are joined with a comma and a space, so ["a", "b"] reads "at a, b?". The
        // paragraph about replacing the computer is added only when hasOtherPc is true.
        String list = String.join(", ", names);
        return "Pair with the computer at " + list + "?\n\nOnly continue if your own computer is showing this code right now." + (hasOtherPc ? "\n\nThis replaces the computer this phone is paired with now." : "");
    }

    /** Info dialog text for the given version. */
    public static String about(String version)
    {
        return "Stintmon\u2122 " + version
                + "\nUsage monitor for Claude Code (monitoring only; one person's own accounts)."
                + "\n\nUnofficial estimates. Stintmon estimates your Claude Code usage on your own computer. The numbers can be wrong, late or missing and are not official figures. Independent project, not affiliated with, endorsed by or sponsored by Anthropic, PBC. 'Claude' and 'Claude Code' are trademarks of Anthropic, PBC, used only to describe what this tool works with. Stintmon never reads your login credentials, such as Claude Code's sign-in file or tokens, and never uses your claude.ai, ChatGPT, or Google sign-in. It contacts a provider's servers (Anthropic, OpenAI, Google, or xAI) only if you add your own API key, and then only to read your own usage or costs from that provider's official API. Its numbers are unofficial estimates and can be wrong. Provided 'as is', without warranty of any kind; use at your own risk. All rights reserved."
                + "\n\n" + WHAT_IS_SENT
                + "\n\n" + WorkKinds.HELP
                + "\n\nCopyright (c) 2026 Alex Sample. All rights reserved. No third-party code is included.";
    }
}
