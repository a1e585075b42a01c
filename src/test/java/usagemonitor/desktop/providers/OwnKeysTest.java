package usagemonitor.desktop.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.desktop.providers.ProviderTile.Kind;

class OwnKeysTest {

  @TempDir
  Path home;

  @Test
  void savedKeysShowTheMonthsSpendAndAreForgotten() throws Exception {
    var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", x -> {
      var uri = x.getRequestURI().toString();
      var key = Objects.requireNonNullElse(x.getRequestHeaders().getFirst("x-api-key"),
          x.getRequestHeaders().getFirst("Authorization"));
      var body = (uri.contains("page=2") ? "{'data':[{'amount':'0.2'}],'has_more':false}"
          : uri.contains("analytics/cost") ? "{'data':[{'amount':'1000.4'},{'amount':234}],'has_more':true,'next_page':'2'}"
          : uri.contains("organization/costs") ? "{'data':[{'results':[{'amount':{'value':0.125,'currency':'usd'}}]},"
              + "{'results':[{'amount':{'value':'2.5','currency':'usd'}}]}],'has_more':false}"
          : "{}").replace('\'', '"').getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(key.endsWith("wrong") ? 401 : key.endsWith("plain") && uri.contains("cost") ? 403 : 200,
          body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    var userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    System.setProperty("stintmon.providerApi", "http://127.0.0.1:" + server.getAddress().getPort());
    try {
      var data = Files.createDirectories(home.resolve("data"));
      var keys = new OwnKeys(data);
      assertNull(keys.save(Provider.ANTHROPIC, "sk-ant-admin01-good".toCharArray(), true));
      assertNull(keys.save(Provider.OPENAI, "sk-admin-good".toCharArray(), true));
      // Every page counts, rounded to cents: 1234.6 cents and $2.625.
      assertEquals(1235L, settled(keys, Provider.ANTHROPIC).centsThisMonth());
      assertEquals(263L, settled(keys, Provider.OPENAI).centsThisMonth());
      assertSame(keys.last(Provider.ANTHROPIC), keys.check(Provider.ANTHROPIC));

      keys.save(Provider.ANTHROPIC, "sk-ant-api03-plain".toCharArray(), true);
      var plain = settled(keys, Provider.ANTHROPIC);
      assertEquals(UsageCheck.ADMIN_ONLY, plain.text());
      assertNull(plain.centsThisMonth());
      assertTrue(keys.needsAdminKey(Provider.ANTHROPIC));

      keys.save(Provider.ANTHROPIC, "sk-ant-api03-wrong".toCharArray(), true);
      assertEquals(Kind.BAD_KEY, settled(keys, Provider.ANTHROPIC).kind());
      assertFalse(Files.readString(data.resolve(OwnKeys.FILES.get(0))).contains("sk-"));

      server.stop(0);
      assertEquals(Kind.OFFLINE, settled(new OwnKeys(data), Provider.OPENAI).kind());
      keys.remove(Provider.OPENAI);
      assertNull(keys.hint(Provider.OPENAI));
      assertEquals(List.of(Provider.ANTHROPIC), new OwnKeys(data).saved());
    } finally {
      server.stop(0);
      System.setProperty("user.home", userHome);
      System.clearProperty("stintmon.providerApi");
    }
  }

  @Test
  void noShelfWhereKeysCannotBeSealed() throws Exception {
    var userHome = System.getProperty("user.home");
    // A home under a plain file can't hold the sealing key.
    System.setProperty("user.home", Files.createFile(home.resolve("file")).resolve("home").toString());
    try {
      assertThrows(IllegalStateException.class, () -> new OwnKeys(home));
    } finally {
      System.setProperty("user.home", userHome);
    }
  }

  private static ProviderTile settled(OwnKeys keys, Provider provider) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      var tile = keys.check(provider);
      if (tile != null) return tile;
      Thread.sleep(50);
    }
    return fail("no answer");
  }

  @Test
  void aKeyGoesOnlyToItsOwnHostOverHttps() {
    Hosts.check(Provider.OPENAI, URI.create("https://api.openai.com/v1/models"));
    for (var elsewhere : List.of("https://api.anthropic.com/v1/models", "https://example.com/v1/models",
        "http://api.openai.com/v1/models", "https://me@api.openai.com/v1/models", "https://api.openai.com:8443/")) {
      assertThrows(IllegalArgumentException.class, () -> Hosts.check(Provider.OPENAI, URI.create(elsewhere)));
    }
  }

  @Test
  void aPartialMonthIsUnreadable() {
    var key = ApiKey.of("sk-ant-admin01-good".toCharArray());
    Transport noCursor = (uri, headers) -> new Transport.Reply(200, "{\"data\":[],\"has_more\":true}");
    Transport endless = (uri, headers) -> new Transport.Reply(200, "{\"data\":[],\"has_more\":true,\"next_page\":\"n\"}");
    assertEquals(Kind.UNREADABLE, UsageCheck.check(Provider.ANTHROPIC, key, noCursor, 0).kind());
    assertEquals(Kind.UNREADABLE, UsageCheck.check(Provider.ANTHROPIC, key, endless, 0).kind());
  }
}
