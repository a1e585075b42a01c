/*
 * Holds the product's name, identifiers, version, publisher and legal texts as fixed string
 * constants, with no state or behaviour.
 */
package usagemonitor.core;

/** The product's name and identity. */
public final class Product {
    public static final String NAME = "Stintmon";
    public static final String ID = "stintmon";          // package-safe, lowercase
    /**
     * ANDROID_ID and DESKTOP_JAR spell out the lowercase id as literals rather than building it
     * from ID, so a change to ID must be made in these too.
     */
    public static final String ANDROID_ID = "app.stintmon";
    public static final String DESKTOP_JAR = "stintmon-desktop.jar";
    public static final String DESCRIPTION = "Usage monitor for Claude Code (monitoring only; one person's own accounts).";
    public static final String LICENSE = "All rights reserved";
    public static final String VERSION = "1.0";
    public static final String PUBLISHER = "Example Publisher";
    public static final String COPYRIGHT = "Copyright (c) 2026 Example Publisher";
    public static final String COPYRIGHT_SIGN = COPYRIGHT.replace("Copyright (c)", "\u00A9");
    /**
     * The name with the trademark sign appended, written out literally rather than built from
     * NAME.
     */
    public static final String MARKED = "Stintmon\u2122";
    /** The non-affiliation notice. */
    public static final String DISCLAIMER =
            "Unofficial estimates. Stintmon estimates your Claude Code usage on your own computer. The numbers "
            + "can be wrong, late or missing and are not official figures. Independent project, not affiliated "
            + "with, endorsed by or sponsored by Anthropic, PBC. 'Claude' and 'Claude Code' are trademarks of "
            + "Anthropic, PBC, used only to describe what this tool works with. Stintmon never reads your "
            + "login credentials, such as Claude Code's sign-in file or tokens, and never uses your "
            + "claude.ai, ChatGPT, or Google sign-in. It contacts a provider's servers (Anthropic, OpenAI, "
            + "Google, or xAI) only if you add your own API key, and then only to read your own usage or costs "
            + "from that provider's official API. Its numbers are unofficial estimates and can be wrong. "
            + "Provided 'as is', without warranty of any kind; use at your own risk. All rights reserved.";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Product() {
    }
}
