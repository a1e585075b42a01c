package usagemonitor.desktop.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.safety.PathGuard;
import usagemonitor.desktop.statusline.Spool;
import usagemonitor.desktop.statusline.StatusLineHookTest;

class StatusLineSetupTest {
    @TempDir
    Path dir;

    static final String ACCOUNT = StatusLineHookTest.ACCOUNT;
    static final String MINE = "{\n  \"model\": \"opus\",\n  \"statusLine\": {\n    \"type\": \"command\",\n"
            + "    \"command\": \"echo hi\"\n  },\n  \"theme\": \"dark\"\n}\n";

    private StatusLineSetup setup(String account) {
        return new StatusLineSetup(dir.resolve("config"), account, new Spool(dir.resolve("data"), account),
                Env.system(), StatusLineSetup.Access.USER_CONSENTED);
    }

    private String hook(String account) {
        return HookCommand.build(Env.system(), Path.of("/usr/bin/java"), Path.of("/opt/stintmon.jar"),
                account, dir.resolve("data"));
    }

    private Path settings(String text) throws IOException {
        Path file = Files.createDirectories(dir.resolve("config")).resolve(PathGuard.SETTINGS);
        return Files.writeString(file, text);
    }

    @Test
    void installKeepsThePreviousLineRunningAndRemovePutsItBackExactly() throws IOException {
        Path file = settings(MINE);
        StatusLineSetup setup = setup(ACCOUNT);
        StatusLineSetup.Plan plan = setup.planInstall(hook(ACCOUNT));
        assertTrue(plan.diff.contains("+  \"statusLine\": {\"type\":\"command\",\"command\":\"'/usr/bin/java' -jar"),
                plan.diff);
        assertTrue(plan.diff.contains("-    \"command\": \"echo hi\"\n"));
        Path backup = setup.apply(plan, 0);
        assertEquals(PathGuard.BACKUP_PREFIX + "19700101-000000-000", backup.getFileName().toString());
        assertEquals(MINE, Files.readString(backup));
        assertTrue(Files.readString(file).endsWith("},\n  \"theme\": \"dark\"\n}\n"));
        // Claude Code runs the hook, which runs the previous line.
        assertEquals("hi\n", StatusLineHookTest.hook(dir.resolve("data"), StatusLineHookTest.INPUT));
        assertEquals(StatusLineSetup.Problem.ALREADY, setup.planInstall(hook(ACCOUNT)).problem);

        setup.apply(setup.planRemove(), 0);
        assertEquals(MINE, Files.readString(file));
        assertEquals(2, setup.backups().size());
        setup.apply(setup.planRestore(backup.resolveSibling(backup.getFileName() + "-1")), 1);
        assertTrue(Files.readString(file).contains(" hook --account " + ACCOUNT));
    }

    @Test
    void installWithoutSettingsMakesTheFileAndRemoveTakesTheLineOut() throws IOException {
        StatusLineSetup setup = setup(ACCOUNT);
        assertNull(setup.apply(setup.planInstall(hook(ACCOUNT)), 0));   // nothing to back up
        Path file = dir.resolve("config").resolve(PathGuard.SETTINGS);
        assertTrue(Files.readString(file).startsWith("{\n  \"statusLine\": {"));
        setup.apply(setup.planRemove(), 0);
        assertEquals("{}\n", Files.readString(file));
    }

    @Test
    void refusesWhatItCannotChangeSafely() throws IOException {
        StatusLineSetup setup = setup(ACCOUNT);
        settings("{\"statusLine\": ");
        assertEquals(StatusLineSetup.Problem.INVALID_JSON, setup.planRemove().problem);
        settings("{\"x\": \"" + "y".repeat((int) StatusLineSetup.MAX_BYTES) + "\"}");
        assertEquals(StatusLineSetup.Problem.TOO_BIG, setup.planInstall(hook(ACCOUNT)).problem);
        settings(MINE);
        assertEquals(StatusLineSetup.Problem.NOT_OURS, setup.planRemove().problem);
        setup("a1").apply(setup("a1").planInstall(hook("a1")), 0);
        assertEquals(StatusLineSetup.Problem.OTHER_ACCOUNT, setup.planInstall(hook(ACCOUNT)).problem);
        assertEquals(StatusLineSetup.Problem.OTHER_ACCOUNT, setup.planRemove().problem);
        // A change made while the plan was shown is not written over.
        StatusLineSetup.Plan plan = setup("a1").planRemove();
        settings(MINE);
        assertThrows(StatusLineSetup.ChangedException.class, () -> setup("a1").apply(plan, 0));
    }
}
