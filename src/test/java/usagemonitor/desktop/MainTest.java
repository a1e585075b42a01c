package usagemonitor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.desktop.app.AppCore;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.platform.HomeEnv;
import usagemonitor.desktop.setup.StatusLineSetup;

/** Each command through {@link Main#run}, as the jar runs it, with a private home. */
class MainTest {
    @TempDir
    Path home;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private Env env;

    @BeforeEach
    void homeEnv() {
        env = HomeEnv.of(home);
    }

    private int run(String stdin, String... args) {
        out.reset();
        err.reset();
        return Main.run(args, new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8), new PrintStream(err, true, StandardCharsets.UTF_8),
                env, () -> 1_800_000_000_000L);
    }

    private String out() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private String err() {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aboutAndUsage() {
        assertEquals(0, run("", "about"));
        assertTrue(out().startsWith("Stintmon - Usage monitor for Claude Code"));
        assertEquals(Main.USAGE, run("", "nonsense"));
        assertTrue(err().contains("relay-id"), err());
    }

    @Test
    void setRelayWithTheAppClosedIsKept() throws Exception {
        assertEquals(0, run("", "set-relay", "127.0.0.1:47824"));
        assertTrue(out().startsWith("Relay set to 127.0.0.1:47824."), out());
        Path prefs = home.resolve(".local/share/stintmon/prefs.json");
        assertTrue(Files.readString(prefs).contains("127.0.0.1:47824"));
        assertEquals(0, run("", "set-relay", "off"));
        assertTrue(out().startsWith("Relay removed."), out());
        assertEquals(Main.USAGE, run("", "set-relay", "not an address"));
        assertTrue(err().contains("set-relay HOST:PORT | off"), err());
    }

    @Test
    void relayIdAndPairLinkWithoutTheApp() throws Exception {
        assertEquals(1, run("", "relay-id"));
        assertTrue(err().startsWith("There is no link key yet."), err());
        assertEquals(1, run("", "pair-link"));
        assertTrue(err().startsWith("The app isn't running."), err());
    }

    @Test
    void hookAfterSetupThenRemoveStatusLinePutsThePreviousOneBack() throws Exception {
        Path settings = home.resolve(".claude/settings.json");
        Files.createDirectories(home.resolve(".claude/projects"));
        String before = "{\n  \"statusLine\": {\"type\": \"command\", \"command\": \"echo mine\"}\n}\n";
        Files.writeString(settings, before);
        AppCore core = AppCore.open(env, home.resolve(".local/share/stintmon"));
        String id = core.accounts().get(0).id();
        StatusLineSetup setup = core.setup(id, StatusLineSetup.Access.USER_CONSENTED);
        setup.apply(setup.planInstall(core.hookCommand(id, AppCore.currentJava(), Path.of("stintmon.jar"))), 0);
        assertTrue(Files.readString(settings).contains(" hook --account " + id));
        String json = "{\"session_id\":\"s1\",\"rate_limits\":{\"five_hour\":{\"used_percentage\":42,"
                + "\"resets_at\":1800003600},\"seven_day\":{\"used_percentage\":10,\"resets_at\":1800300000}}}";
        assertEquals(0, run(json, "hook", "--account", id, "--data", core.dataDir().toString()));
        assertEquals("mine\n", out());   // the previous statusLine keeps running
        assertEquals(0, run("", "remove-status-line"));
        assertEquals(before, Files.readString(settings));
    }
}
