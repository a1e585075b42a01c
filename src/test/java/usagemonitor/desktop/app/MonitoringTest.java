package usagemonitor.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.desktop.accounts.Account;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionGroup;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.platform.HomeEnv;
import usagemonitor.desktop.statusline.Spool;
import usagemonitor.desktop.statusline.StatusLineHook;
import usagemonitor.desktop.view.DisplayState;

class MonitoringTest {

  @TempDir
  Path home;

  /**
   * Transcript and hook timestamps are all set relative to this one reading of the clock.
   */
  private final long now = System.currentTimeMillis();

  private Env env;

  @BeforeEach
  void homeEnv() {
    env = HomeEnv.of(home);
  }

  @Test
  void twoAccountsShowTheirEstimatesSessionsAndHistory() throws Exception {
    // Session ids are prefixed with the folder name's length: 7a and 7b for .claude, 12a and 12b
    // for .claude-work.
    for (String folder : List.of(".claude", ".claude-work")) {
      transcript(folder, folder.length() + "a", "Fix the login page", 5, false, 400);
      transcript(folder, folder.length() + "b", null, 4, true, 100);
    }
    Path data = home.resolve("data");
    AppCore core = AppCore.open(env, data);
    for (Account account : core.accounts()) {
      Files.createDirectories(new Spool(data, account.id()).dir());
      // The hook names the "a" session of its own account. Its resets_at values are in seconds:
      // two hours and one day ahead.
      String hook = "{\"session_id\":\"" + account.configDir().getFileName().toString().length() + "a\","
          + "\"rate_limits\":{\"five_hour\":{\"used_percentage\":40,\"resets_at\":" + (now / 1000 + 7200)
          + "},\"seven_day\":{\"used_percentage\":12,\"resets_at\":" + (now / 1000 + 86400) + "}}}";
      // The hook's clock reads a minute before now, so its data is a minute old at refresh.
      StatusLineHook.run(new String[] {"--account", account.id(), "--data", data.toString()},
          new ByteArrayInputStream(hook.getBytes(StandardCharsets.UTF_8)),
          new PrintStream(OutputStream.nullOutputStream()), env, () -> now - 60_000);
    }

    DisplayState state = core.refresh(now);
    assertEquals(2, state.accounts.size());
    for (AccountView account : state.accounts) {
      assertEquals(40.0, account.fiveHour.pct);
      assertEquals(12.0, account.sevenDay.pct);
      assertTrue(account.hookSeen());
      // Only the titled transcript ends in a line that is not JSON, so each account counts exactly
      // one bad line.
      assertEquals(1, account.badLines);
      Map<String, SessionGroup> groups = account.sessions.stream()
          .collect(Collectors.toMap(s -> s.label, s -> s.group));
      // The titled session that ended its turn is labelled by its title. The untitled one that
      // stopped on a tool call is labelled "app".
      assertEquals(Map.of("Fix the login page", SessionGroup.IDLE, "app", SessionGroup.NEEDS_ATTENTION), groups);
      assertTrue(account.sessions.stream().allMatch(s -> s.tokens5h > 0 && s.number > 0));
      // Summary and file names are concatenated, so a session without a summary must give an empty
      // string. The file shows as login.js, not as its full path.
      assertEquals(Set.of("The form now checks the address.", "login.js"), account.sessions.stream()
          .map(s -> s.details.summary() + String.join(",", s.details.files())).collect(Collectors.toSet()));
    }
    // Every account that was refreshed must appear in the recorded history hours.
    assertEquals(core.accounts().stream().map(Account::id).collect(Collectors.toSet()),
        core.history().hours().stream().map(h -> h.account).collect(Collectors.toSet()));
  }

  @Test
  void sessionsKeepTheirNumbersAcrossRefreshes() throws Exception {
    transcript(".claude", "first", null, 6, false, 100);
    transcript(".claude", "second", null, 5, false, 200);
    AppCore core = AppCore.open(env, home.resolve("data"));
    Map<String, Integer> before = numbers(core.refresh(now));

    // A busier session arrives and is listed first; the others keep their numbers.
    transcript(".claude", "third", null, 1, false, 900);
    DisplayState state = core.refresh(now + 1_000);
    assertEquals("third", state.accounts.get(0).sessions.get(0).sessionId);
    Map<String, Integer> after = numbers(state);
    assertEquals(before.get("first"), after.get("first"));
    assertEquals(before.get("second"), after.get("second"));
    // Three distinct numbers, so the newcomer did not take over an existing number.
    assertEquals(3, Set.copyOf(after.values()).size());
  }

  private static Map<String, Integer> numbers(DisplayState state) {
    return state.accounts.get(0).sessions.stream().collect(Collectors.toMap(s -> s.sessionId, s -> s.number));
  }

  // A transcript as Claude Code writes it: a prompt, then an answer with its usage, a line that is
  // not JSON in the titled session, and the title.
  private void transcript(String folder, String id, String title, int minutesAgo, boolean toolUse, int output)
      throws Exception {
    // The project folder name is the working folder with each slash replaced by a dash.
    Path file = home.resolve(folder).resolve("projects").resolve("-home-me-app").resolve(id + ".jsonl");
    Files.createDirectories(file.getParent());
    String head = "{\"cwd\":\"/home/me/app\",\"sessionId\":\"" + id + "\",\"version\":\"2.0.14\",";
    // A tool call ends with stop_reason tool_use. A text answer ends with end_turn.
    String answer = toolUse
        ? "[{\"type\":\"tool_use\",\"id\":\"tu1\",\"name\":\"Edit\",\"input\":{\"file_path\":\"/home/me/app/login.js\"}}]"
        : "[{\"type\":\"text\",\"text\":\"The form now checks the address.\"}]";
    // The prompt is stamped one minute before its answer.
    String lines = head + "\"type\":\"user\",\"message\":{\"role\":\"user\",\"content\":\"Fix it\"},\"uuid\":\"u1\","
        + "\"timestamp\":\"" + Instant.ofEpochMilli(now - (minutesAgo + 1) * 60_000L) + "\"}\n"
        + head + "\"type\":\"assistant\",\"message\":{\"id\":\"msg_" + id + "\",\"role\":\"assistant\","
        + "\"model\":\"claude-sonnet-4-5-20250929\",\"content\":" + answer + ",\"stop_reason\":\""
        + (toolUse ? "tool_use" : "end_turn") + "\",\"usage\":{\"input_tokens\":1200,"
        + "\"cache_creation_input_tokens\":3000,\"cache_read_input_tokens\":15000,\"output_tokens\":" + output
        + "}},\"requestId\":\"req_" + id + "\",\"uuid\":\"u2\",\"timestamp\":\""
        + Instant.ofEpochMilli(now - minutesAgo * 60_000L) + "\"}\n"
        + (title == null ? "" : "{\"type\":\"ai-title\",\"sessionId\":\"" + id + "\",\"aiTitle\":\"" + title + "\"}\n"
            + "{\"type\":\"assistant\",\"message\":{\"content\":[\n");
    Files.writeString(file, lines);
  }
}
