package usagemonitor.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.core.link.OurRelay;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.platform.HomeEnv;

class SetRelayTest {

  @TempDir
  Path home;

  private Env env;

  @BeforeEach
  void homeEnv() {
    env = HomeEnv.of(home);
  }

  @Test
  void anOwnRelayIsKeptAndClearedAcrossOpens() throws Exception {
    Path data = home.resolve("data");
    // The relay is set on one instance and read from a fresh open, so it must be saved under data.
    AppCore.open(env, data).setRelay("127.0.0.1:47824");
    AppCore core = AppCore.open(env, data);
    assertEquals(AppCore.Route.OWN, core.route());
    assertEquals("127.0.0.1:47824", core.relay());

    // Setting null clears the relay for later opens as well.
    core.setRelay(null);
    assertNull(AppCore.open(env, data).ownRelay());
    assertNull(AppCore.open(env, data).relay());
  }

  @Test
  void ourRelayIsTheOursRouteOnlyWhenSet() throws Exception {
    Path data = home.resolve("data");
    // With this property naming the same address, the saved relay counts as ours rather than an
    // own one.
    System.setProperty(OurRelay.PROPERTY, "127.0.0.1:47824");
    try {
      AppCore.open(env, data).setRelay("127.0.0.1:47824");
      AppCore core = AppCore.open(env, data);
      assertEquals(AppCore.Route.OURS, core.route());
      assertEquals("127.0.0.1:47824", core.relay());
      assertNull(core.ownRelay());
    } finally {
      // The property is cleared even on failure, so later tests do not see it.
      System.clearProperty(OurRelay.PROPERTY);
    }
    // Without the setting there is no relay of ours to be on.
    assertNull(AppCore.open(env, data).relay());
  }
}
