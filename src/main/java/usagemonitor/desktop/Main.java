/*
 * Turns the first argument into a command and hands the remaining arguments to that command's
 * handler, with every input, output, environment and clock passed in so the dispatcher can run
 * without a real process. The GUI paths return a special running code that keeps the process
 * alive; every other path returns an exit status that main passes to System.exit. The pair-link
 * and set-relay commands tell whether the app is already running by trying to take the app lock in
 * the data folder. When the lock is held elsewhere, they write a request file for the running app
 * and wait a bounded time for its answer.
 */
package usagemonitor.desktop;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.LongSupplier;

import usagemonitor.core.noise.StaticKeys;
import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.app.StatusLineUninstall;
import usagemonitor.desktop.link.LinkKeys;
import usagemonitor.desktop.link.RelayCommand;
import usagemonitor.desktop.link.RelayServer;
import usagemonitor.desktop.platform.AppDirs;
import usagemonitor.desktop.platform.AppLock;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.platform.HeapTrim;
import usagemonitor.desktop.platform.PairRequest;
import usagemonitor.desktop.platform.RelayRequest;
import usagemonitor.desktop.setup.StatusLineSetup;
import usagemonitor.desktop.statusline.StatusLineHook;
import usagemonitor.desktop.ui.DesktopApp;

/**
 * Entry point. No arguments opens the tray app; "hook ..." runs the statusLine command Claude Code calls;
 * "about" prints the project notice; the other commands manage the relay and phone pairing.
 */
public final class Main {
    /**
     * Exit status for wrong arguments, distinct from 0 for success and 1 for a failed action; the
     * default branch and each helper's argument checks return it.
     */
    public static final int USAGE = 2;

    private Main() {
    }

    public static void main(String[] args) {
        // Both streams write UTF-8 straight to the process's file descriptors with autoflush on,
        // so output does not depend on the platform's default console encoding.
        final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        final PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);
        // Passing the real environment and wall clock here is what lets run take test doubles
        // instead.
        final int code = run(args, System.in, out, err, Env.system(), System::currentTimeMillis);
        // Flushing before System.exit makes sure buffered output is written before the process
        // ends.
        out.flush();
        // -1: a GUI is running and owns the process, so no exit here.
        if (code != DesktopApp.RUNNING) System.exit(code);
    }

    /** Everything injectable, so a test can drive every branch without touching the OS or exiting. */
    static int run(String[] args, InputStream stdin, PrintStream out, PrintStream err,
            Env env, LongSupplier clock) {
        // No arguments is mapped to the empty command, which opens the tray app.
        final String command = args.length == 0 ? "" : args[0];
        // With no arguments, rest reuses the empty array; otherwise it is a copy without the
        // command word, so handlers see only their own arguments.
        final String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (command) {
            case "" -> {
                // HeapTrim is started only on the two GUI paths; the short-lived commands below
                // never start it.
                HeapTrim.start();
                return DesktopApp.start(env, err);
            }
            case "tray" -> {
                HeapTrim.start();
                // The extra false argument is the only difference from the bare case; per the
                // usage text it starts the app without its window.
                return DesktopApp.start(env, err, false);
            }
            case "hook" -> {
                // The hook is the only command given stdin and the clock, since it reads its input
                // from the caller and needs the current time.
                return StatusLineHook.run(rest, stdin, out, env, clock);
            }
            case "relay" -> {
                return RelayCommand.run(rest, out, err);
            }
            case "relay-id" -> {
                return relayId(rest, out, err, env);
            }
            case "set-relay" -> {
                return setRelay(rest, out, err, env);
            }
            case "pair-link" -> {
                return pairLink(rest, out, err, env);
            }
            case "remove-status-line" -> {
                // Any extra argument returns USAGE silently, without printing the usage lines.
                if (rest.length != 0) return USAGE;
                // Uninstalling runs with USER_CONSENTED access against the same data folder the
                // app uses.
                return StatusLineUninstall.run(env, AppDirs.dataDir(env),
                        StatusLineSetup.Access.USER_CONSENTED, err);
            }
            case "about" -> {
                out.println("Stintmon - Usage monitor for Claude Code (monitoring only; one person's own accounts).");
                out.println("Copyright (c) 2026 Tarn Velloway. All rights reserved.");
                out.println();
                out.println("Unofficial estimates. Stintmon estimates your Claude Code usage on your own computer. "
                        + "The numbers can be wrong, late or missing and are not official figures. "
                        + "Independent project, not affiliated with, endorsed by or sponsored by Anthropic, PBC. "
                        + "'Claude' and 'Claude Code' are trademarks of Anthropic, PBC, "
                        + "used only to describe what this tool works with. Stintmon never reads your login "
                        + "credentials, such as Claude Code's sign-in file or tokens, and never uses your "
                        + "claude.ai, ChatGPT, or Google sign-in. It contacts a provider's servers "
                        + "(Anthropic, OpenAI, Google, or xAI) only if you add your own API key, and then only "
                        + "to read your own usage or costs from that provider's official API. "
                        + "Its numbers are unofficial estimates and can be wrong. "
                        + "Provided 'as is', without warranty of any kind; use at your own risk. "
                        + "All rights reserved.");
                // The notice goes to stdout and the command always succeeds.
                return 0;
            }
            default -> {
                // Any unknown command lands here; the lines go to stderr and lowercase the name
                // with Locale.ROOT so locale rules such as a dotless i cannot change the spelling.
                err.println("usage: " + "Stintmon".toLowerCase(Locale.ROOT) + "            (the tray app)");
                err.println("       " + "Stintmon".toLowerCase(Locale.ROOT) + " tray       (the tray app without its window, as \"Start with Windows\" starts it)");
                err.println("       " + "Stintmon".toLowerCase(Locale.ROOT) + " about");
                err.println("       " + "Stintmon".toLowerCase(Locale.ROOT) + " hook --account <id> --data <folder>   (the statusLine command; set up from the app)");
                err.println("       " + "Stintmon".toLowerCase(Locale.ROOT) + " relay --hosts <file> [--port <n>] [--bind <address>]"
                        + " [--ttl-minutes <1-60>] [--pipe] [--max-connections <n>]"
                        + " [--per-address-connections <n>] [--per-address-per-minute <n>]"
                        + " [--all-per-minute <n>]"
                        + "   (your own relay, on a server you control)");
                err.println("       " + "Stintmon".toLowerCase(Locale.ROOT) + " relay-id   (this PC's relay ID, for the relay's list of PCs)");
                err.println("       " + "Stintmon".toLowerCase(Locale.ROOT) + " set-relay HOST:PORT | off"
                        + "   (the relay this PC uses, as Phone link sets it)");
                err.println("       " + "Stintmon".toLowerCase(Locale.ROOT) + " pair-link   (a one-time pairing link from the"
                        + " running app, for a phone plugged in over USB)");
                return USAGE;
            }
        }
    }

    /** Usage line of the set-relay command. */
    static final String SET_RELAY_USAGE = "set-relay HOST:PORT | off"
            + "   (the relay this PC uses, as Phone link sets it)";

    /** How long a second starter waits for the running app to answer before saying it could not. */
    static final long RUNNING_APP_WAIT_MS = 3000;

    /** Usage line of the pair-link command. */
    static final String PAIR_LINK_USAGE = "pair-link"
            + "   (a one-time pairing link from the running app, for a phone plugged in over USB)";

    /**
     * Succeeds only when a running app answers with a pairing line; a missing app, a timeout or an
     * "off" answer each give exit 1 with their own message.
     */
    private static int pairLink(String[] rest, PrintStream out, PrintStream err, Env env) {
        if (rest.length != 0) {
            err.println("usage: " + "Stintmon".toLowerCase(Locale.ROOT) + " " + PAIR_LINK_USAGE);
            return USAGE;
        }
        final Path dataDir = AppDirs.dataDir(env);
        // A non-null lock means no other process holds it, so the app is not running;
        // try-with-resources releases it either way.
        try (AppLock lock = AppLock.take(dataDir)) {
            if (lock != null) {
                err.println("The app isn't running. Start it, turn on Phone link, and try again.");
                return 1;
            }
            PairRequest.ask(dataDir);
            // Waits at most RUNNING_APP_WAIT_MS, 3000 ms, and gets null when no answer comes in
            // time.
            final String line = PairRequest.awaitAnswer(dataDir, RUNNING_APP_WAIT_MS);
            if (line == null) {
                err.println("The running app did not answer. Try again, or pair from the Phone link window.");
                return 1;
            }
            if ("off".equals(line)) {
                err.println("Phone link is off. Turn it on in the Phone link window, then try again.");
                return 1;
            }
            // Only the pairing line goes to stdout.
            out.println(line);
            // Printing nothing but the line on stdout lets a caller pipe the pairing link without
            // filtering.
            return 0;
        } catch (IOException e) {
            err.println("The app data folder could not be written.");
            return 1;
        }
    }

    /**
     * This PC's relay ID, made from its link key's public key. The key is only read here; when
     * there is none yet, the command says so instead of making one.
     */
    private static int relayId(String[] rest, PrintStream out, PrintStream err, Env env) {
        // Takes no arguments; anything extra prints this command's usage and returns USAGE.
        if (rest.length != 0) {
            err.println("usage: " + "Stintmon".toLowerCase(Locale.ROOT) + " relay-id");
            return USAGE;
        }
        final Path dataDir = AppDirs.dataDir(env);
        try {
            // Checking that the key file exists first separates "no key yet" from "key present but
            // unreadable", which loadExisting reports as null.
            if (!Files.exists(dataDir.resolve("link-key.json"))) {
                err.println("There is no link key yet. Open the app's Phone link window once to make one.");
                return 1;
            }
            final StaticKeys keys = LinkKeys.loadExisting(dataDir);
            if (keys == null) {
                err.println("The link key can't be read. Open the app's Phone link window to make a new one.");
                return 1;
            }
            // The ID is printed alone on stdout so it can be copied into the relay's list of PCs.
            out.println(RelayServer.relayIdText(keys.publicKey()));
            return 0;
        } catch (IOException e) {
            err.println("The app data folder could not be read.");
            return 1;
        }
    }

    /**
     * Changes this PC's relay. When the app is not running the change is saved here; when it is
     * running, the request goes to the running app, and the command waits for its answer.
     */
    private static int setRelay(String[] rest, PrintStream out, PrintStream err, Env env) {
        // Exactly one argument is accepted and trimmed; any other count sends null into the
        // validity check.
        final String value = rest.length == 1 ? rest[0].strip() : null;
        if (!RelayRequest.valid(value)) {
            err.println("usage: " + "Stintmon".toLowerCase(Locale.ROOT) + " " + SET_RELAY_USAGE);
            err.println("Give the relay as HOST:PORT, for example 203.0.113.7:47824, or off.");
            return USAGE;
        }
        // "off" clears the relay; every other valid value is a HOST:PORT to set.
        final boolean clear = "off".equals(value);
        final Path dataDir = AppDirs.dataDir(env);
        // Holding the lock here also keeps an app from starting while the setting is written
        // directly.
        try (AppLock lock = AppLock.take(dataDir)) {
            if (lock != null) {
                // Nothing runs: the change can be made here and kept.
                AppCore.open(env, dataDir).setRelay(clear ? null : value);
                // The direct write only takes effect at the app's next start, which the message
                // says.
                out.println(clear ? "Relay removed. The app starts without one."
                        : "Relay set to " + value + ". The app uses it when it starts.");
            } else {
                // The running app owns the setting, so the change is requested rather than
                // written, and the lock stays with the app.
                RelayRequest.ask(dataDir, value);
                // A timeout after 3000 ms returns 1 and leaves the relay as it was.
                if (!RelayRequest.answered(dataDir, RUNNING_APP_WAIT_MS)) {
                    err.println("The running app did not answer, so nothing was changed. Close it and try again.");
                    return 1;
                }
                out.println(clear ? "Relay removed; the running app took it."
                        : "Relay set to " + value + "; the running app took it and uses it now.");
            }
            // A new relay needs the phone paired again.
            if (!clear) out.println("Pair the phone again (on the same Wi-Fi) so it learns the relay's address.");
            // Both paths succeed; only setting a relay adds the reminder to pair the phone again.
            return 0;
        } catch (IOException e) {
            // An IOException from taking the lock, opening the app core or the request files all
            // end here with exit 1.
            err.println("The app data folder could not be written.");
            return 1;
        }
    }
}
