package usagemonitor.desktop.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import usagemonitor.core.Appearance;
import usagemonitor.core.Dismissals;
import usagemonitor.core.MeterPrefs;
import usagemonitor.core.NotifyPrefs;
import usagemonitor.core.SessionOrder;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.link.OurRelay;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.PcName;
import usagemonitor.core.link.RelayProtocol;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.HistorySlot;
import usagemonitor.core.payload.NumberedOrder;
import usagemonitor.core.text.HistoryExport;
import usagemonitor.desktop.accounts.Account;
import usagemonitor.desktop.accounts.AccountRegistry;
import usagemonitor.desktop.history.HistoryReport;
import usagemonitor.desktop.history.HistorySlots;
import usagemonitor.desktop.history.HistoryStore;
import usagemonitor.desktop.history.HourBucket;
import usagemonitor.desktop.link.SessionNames;
import usagemonitor.desktop.model.AccountMonitor;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.ModelBuilder;
import usagemonitor.desktop.other.OtherTiles;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.Env;
import usagemonitor.desktop.safety.PathGuard;
import usagemonitor.desktop.setup.HookCommand;
import usagemonitor.desktop.setup.StatusLineSetup;
import usagemonitor.desktop.statusline.Spool;
import usagemonitor.desktop.transcripts.AutoCompactSetting;
import usagemonitor.desktop.transcripts.Session;
import usagemonitor.desktop.view.DisplayState;

// Glue between the monitor machinery and the browser page: owns the accounts,
// carries out rename/hide, keeps the prefs, and builds the DisplayState shown
// each tick.
//
// The account list lives in accounts.json and the settings in prefs.json, both
// in the data dir. Newly discovered accounts join the list; hiding an account
// keeps it in the list.
public final class AppCore {
  // How often a tick may rediscover account folders; a find of new accounts
  // triggers a save.
  public static final long REDISCOVER_MS = 60_000;

  // A folder with no hook, no sessions and no transcript written for this long
  // is hidden the first time it is seen. Three days.
  public static final long QUIET_MS = 3 * 24 * 3600 * 1000L;

  private final Env env;
  private final Path dataDir;
  private final OtherTiles other;
  private final Path accountsFile;
  private final Path prefsFile;

  private final AccountRegistry registry;
  private final Map<String, AccountMonitor> monitors = new LinkedHashMap<>();
  private boolean demo;
  private boolean phoneLink;
  // The own route's stored addresses: at most one of the two is set.
  private String tunnel;
  private String relay;
  private boolean away;
  private Route route = Route.NONE;
  private boolean bluetooth;
  private boolean shareDetails;
  private boolean statusFile;
  private boolean outageCheck;
  private boolean relayScripts;
  private String pcName = "My PC";
  private Long compactTyped;
  private boolean meterUsesSetting;
  private boolean hideDetailNames;
  private HistoryExport.Choice exportChoice = HistoryExport.Choice.DEFAULT;
  // The dismissed sessions as last saved; NONE rather than null.
  private Dismissals dismissed = Dismissals.NONE;
  // Notification settings; absent means DEFAULT.
  private NotifyPrefs notify = NotifyPrefs.DEFAULT;
  // Which meters read which limit; absent means DEFAULT.
  private MeterPrefs meters = MeterPrefs.DEFAULT;
  // The look; absent means DEFAULT.
  private Appearance appearance = Appearance.DEFAULT;
  // The tiles' order as last kept; absent means NONE.
  private SessionOrder order = SessionOrder.NONE;
  // When the order last changed: a delivered order has to be newer to count,
  // equal never.
  private long orderAt;
  // The usage history kept in the data dir.
  private final HistoryStore history;
  // The history's cutoff for the tick now rendering, computed once per refresh.
  private volatile long keepTime;
  // Days history is kept, and when it was last pruned: pruning runs at most
  // hourly.
  private int historyDays = HistoryStore.DEFAULT_KEEP_DAYS;
  private long lastPrune = Long.MIN_VALUE;
  // Whether each file is behind what it describes: a failed save keeps its
  // flag and is tried again rather than forgotten.
  private boolean accountsUnsaved;
  private boolean prefsUnsaved;

  // The last moment the folders were rediscovered, Long.MIN_VALUE before the
  // first.
  private long lastDiscovery = Long.MIN_VALUE;

  // Accounts the quiet-hiding has already looked at, kept in the prefs, so
  // each one is checked only once.
  private final Set<String> quietChecked = new LinkedHashSet<>();

  // The history numbers as last computed: reused while the arguments match and
  // less than a minute has passed.
  private HistoryNumbers historyCache;
  private List<String> historyCacheIds = List.of();
  private Set<String> historyCacheWeekly = Set.of();
  private long historyCacheAt = Long.MIN_VALUE;

  // Session names applied to the account views on each refresh.
  private final SessionNames sessionNames = new SessionNames();

  public static final String ACCOUNTS_FILE = "accounts.json";
  public static final String PREFS_FILE = "prefs.json";

  private AppCore(Env env, Path dataDir, AccountRegistry registry,
                  boolean demo, boolean phoneLink, String tunnel, String relay) {
    this.env = env;
    this.dataDir = dataDir;
    this.other = new OtherTiles(dataDir);
    this.history = new HistoryStore(dataDir);
    // PathGuard checks that the file resolves inside the data dir.
    this.accountsFile = PathGuard.checkAppData(dataDir, dataDir.resolve(ACCOUNTS_FILE));
    this.prefsFile = PathGuard.checkAppData(dataDir, dataDir.resolve(PREFS_FILE));
    this.registry = registry;
    this.demo = demo;
    this.phoneLink = phoneLink;
    // Only one own-route address is kept; a tunnel wins over a relay.
    this.tunnel = tunnel;
    this.relay = tunnel == null ? relay : null;
  }

  // Opens the data dir, loading the accounts and prefs and adding newly
  // discovered accounts. A stored list that cannot be read is set aside and
  // this starts from an empty one rather than stopping the window from opening.
  public static AppCore open(Env env, Path dataDir) throws IOException {
    // The path is normalized first, so the PathGuard checks compare like with like.
    dataDir = dataDir.toAbsolutePath().normalize();
    Files.createDirectories(dataDir);
    Path accountsFile = PathGuard.checkAppData(dataDir, dataDir.resolve(ACCOUNTS_FILE));

    AccountRegistry registry;
    try {
      // Only unreadable JSON is set aside. An IOException while reading still stops the open.
      registry = AccountRegistry.load(accountsFile);
    } catch (JsonException bad) {
      // The fixed name means a later unreadable list replaces an earlier set-aside copy.
      Files.move(accountsFile,
          dataDir.resolve("accounts.json.unreadable"), StandardCopyOption.REPLACE_EXISTING);
      registry = new AccountRegistry();
    }

    Map<String, Object> prefs = readPrefs(dataDir.resolve(PREFS_FILE));
    String tunnel = Json.str(prefs, "tunnel");
    String relay = Json.str(prefs, "relay");
    AppCore core = new AppCore(env, dataDir, registry,
        isOn(prefs, "demo"), isOn(prefs, "phoneLink"),
        plainAddress(tunnel) ? tunnel : null, plainAddress(relay) ? relay : null);
    String routed = Json.str(prefs, "route");
    if (routed == null) {
      // Prefs without a route: our relay means the OURS route, any other
      // stored address the own route, and away is on if the route can be.
      if (core.relay != null && OurRelay.is(core.relay)) {
        core.route = Route.OURS;
        core.relay = null;
      } else if (core.tunnel != null || core.relay != null) {
        core.route = Route.OWN;
      }
      // Prefs with no route turn away on whenever the derived route can be on.
      core.away = core.canBeOn();
    } else {
      core.route = Route.from(routed);
      // A stored away is honoured only if the route can still be on, for example when our relay
      // has an address.
      core.away = isOn(prefs, "away") && core.canBeOn();
    }
    core.bluetooth = isOn(prefs, "bluetooth");
    core.shareDetails = isOn(prefs, "shareDetails");
    core.statusFile = isOn(prefs, "statusFile");
    core.outageCheck = isOn(prefs, "outageCheck");
    core.relayScripts = isOn(prefs, "relayScripts");
    core.pcName = PcName.clean(Json.str(prefs, "pcName"));
    // A stored number goes through the same size reading as typed text.
    core.compactTyped = prefs.get("compactWindow") instanceof Number typed
        ? AutoCompactSetting.size(typed) : null;
    core.meterUsesSetting = isOn(prefs, "meterUsesSetting");
    core.hideDetailNames = isOn(prefs, "hideDetailNames");
    core.exportChoice = HistoryExport.Choice.parse(Json.str(prefs, "exportChoice"));
    core.dismissed = Dismissals.fromJson(prefs.get("dismissed"));
    core.notify = NotifyPrefs.fromJson(prefs.get("notify"));
    core.meters = MeterPrefs.fromJson(prefs.get("meters"));
    core.appearance = Appearance.fromJson(prefs.get("appearance"));
    core.order = SessionOrder.fromText(Json.str(prefs, "sessionOrder"));
    // Zero or a negative stamp leaves orderAt at 0, which means no order was ever stamped.
    if (prefs.get("sessionOrderAt") instanceof Number stamp && stamp.longValue() > 0) {
      core.orderAt = stamp.longValue();
    }
    // A stored day count outside KEEP_CHOICES is ignored, and the default stays.
    if (prefs.get("historyDays") instanceof Number kept
        && HistoryStore.KEEP_CHOICES.contains(kept.intValue())) {
      core.historyDays = kept.intValue();
    }
    // Entries that are not strings are skipped.
    if (prefs.get("quietChecked") instanceof List<?> seen) {
      for (Object folder : seen) {
        if (folder instanceof String path) {
          core.quietChecked.add(path);
        }
      }
    }

    core.registry.addDiscovered(AccountRegistry.discover(env));
    // The accounts are written on every open, whether or not discovery found anything. A failed
    // write is kept for retry instead of failing the open.
    core.trySave();
    return core;
  }

  public Path dataDir() {
    return dataDir;
  }

  // A copy of the stored account list.
  public synchronized List<Account> accounts() {
    // A snapshot: later registry changes do not show in the returned list.
    return List.copyOf(registry.accounts());
  }

  public synchronized boolean demo() {
    return demo;
  }

  public synchronized void setDemo(boolean on) throws IOException {
    demo = on;
    savePrefs();
  }

  public synchronized boolean phoneLink() {
    return phoneLink;
  }

  public synchronized void setPhoneLink(boolean on) throws IOException {
    phoneLink = on;
    savePrefs();
  }

  // Whether the remote route is switched on; it can only be on while the
  // route has somewhere to go.
  public synchronized boolean away() {
    return away;
  }

  public synchronized Route route() {
    return route;
  }

  // What is stored for the own route, whether or not it is in use.
  public synchronized String ownTunnel() {
    return tunnel;
  }

  public synchronized String ownRelay() {
    return relay;
  }

  // Our relay needs an address of its own; the own route needs a stored
  // tunnel or relay.
  private boolean canBeOn() {
    // NONE can never be on.
    return route == Route.OURS ? OurRelay.address() != null
        : route == Route.OWN && (tunnel != null || relay != null);
  }

  public synchronized void setAway(boolean on) throws IOException {
    // Asking for away on a route that cannot be on leaves it off, but the prefs are still written.
    away = on && canBeOn();
    savePrefs();
  }

  // Changing the route keeps away on only if the new route can be on.
  public synchronized void setRoute(Route target) throws IOException {
    route = Objects.requireNonNull(target);
    away = away && canBeOn();
    savePrefs();
  }

  public synchronized void setOwnTunnel(String value) throws IOException {
    checkAddress(value);
    tunnel = value;
    // One address per route: a tunnel replaces the relay.
    if (value != null) {
      relay = null;
    }
    away = away && canBeOn();
    savePrefs();
  }

  public synchronized void setOwnRelay(String value) throws IOException {
    checkAddress(value);
    // Our relay is chosen through setRelay or the OURS route; it is never stored as the own relay.
    if (value != null && OurRelay.is(value)) {
      throw new IllegalArgumentException("that is our relay");
    }
    // One address per route: a relay replaces the tunnel.
    relay = value;
    if (value != null) {
      tunnel = null;
    }
    away = away && canBeOn();
    savePrefs();
  }

  // The tunnel in use: only while away on the own route.
  public synchronized String tunnel() {
    // The tunnel stays stored but reads as null while away is off or another route is chosen.
    return away && route == Route.OWN ? tunnel : null;
  }

  public synchronized void setTunnel(String value) throws IOException {
    checkAddress(value);
    tunnel = value;
    // Typing a tunnel chooses the own route and turns away on.
    if (value != null) {
      relay = null;
      route = Route.OWN;
      away = true;
    }
    // Clearing the tunnel with no relay stored turns away off on the own route.
    away = away && canBeOn();
    savePrefs();
  }

  // The relay in use, only while away: our relay's address on the OURS route,
  // the stored relay on the own route.
  public synchronized String relay() {
    if (!away) {
      return null;
    }
    return route == Route.OURS ? OurRelay.address()
        : route == Route.OWN ? relay : null;
  }

  // Our relay selects the OURS route; any other relay is stored and selects
  // the own route. Clearing it turns away off on the OURS route and clears the
  // stored relay otherwise.
  public synchronized void setRelay(String value) throws IOException {
    checkAddress(value);
    // Choosing our relay leaves the stored tunnel and relay untouched, so switching back to the
    // own route finds them again.
    if (value != null && OurRelay.is(value)) {
      route = Route.OURS;
      away = true;
    } else if (value != null) {
      // An own relay is the own route's one address.
      relay = value;
      tunnel = null;
      route = Route.OWN;
      away = true;
    } else if (route == Route.OURS) {
      away = false;
    } else {
      relay = null;
    }
    away = away && canBeOn();
    savePrefs();
  }

  // Accepts only null or a plain host:port address.
  private static void checkAddress(String value) {
    if (value != null && !plainAddress(value)) {
      throw new IllegalArgumentException("not a host:port address");
    }
  }

  public synchronized boolean bluetooth() {
    return bluetooth;
  }

  public synchronized void setBluetooth(boolean on) throws IOException {
    bluetooth = on;
    savePrefs();
  }

  public synchronized boolean relayScripts() {
    return relayScripts;
  }

  public synchronized void setRelayScripts(boolean on) throws IOException {
    relayScripts = on;
    savePrefs();
  }

  public synchronized String pcName() {
    return pcName;
  }

  public synchronized void setPcName(String name) throws IOException {
    pcName = PcName.clean(name);
    savePrefs();
  }

  // The typed compact window size, or null when none is set. Blank text
  // clears it; text that is not a size is refused.
  public synchronized Long compactTyped() {
    return compactTyped;
  }

  public synchronized void setCompactTyped(String text) throws IOException {
    Long size = null;
    if (text != null && !text.isBlank()) {
      size = AutoCompactSetting.size(text);
      if (size == null) {
        throw new IllegalArgumentException("not a size");
      }
    }
    compactTyped = size;
    keepPrefs();
  }

  // Whether the meter uses the compact setting.
  public synchronized boolean meterUsesSetting() {
    return meterUsesSetting;
  }

  public synchronized void setMeterUsesSetting(boolean on) throws IOException {
    meterUsesSetting = on;
    keepPrefs();
  }

  public synchronized boolean shareDetails() {
    return shareDetails;
  }

  public synchronized void setShareDetails(boolean on) throws IOException {
    shareDetails = on;
    savePrefs();
  }

  public synchronized boolean statusFile() {
    return statusFile;
  }

  public synchronized void setStatusFile(boolean on) throws IOException {
    statusFile = on;
    savePrefs();
  }

  public synchronized boolean outageCheck() {
    return outageCheck;
  }

  public synchronized void setOutageCheck(boolean on) throws IOException {
    outageCheck = on;
    savePrefs();
  }

  public HistoryStore history() {
    return history;
  }

  // The numbers the history page draws, cached for up to a minute.
  public synchronized HistoryNumbers historyNumbers(List<String> desktopIds, long now, ZoneId zone) {
    return historyNumbers(desktopIds, Set.of(), now, zone);
  }

  public synchronized HistoryNumbers historyNumbers(List<String> desktopIds,
      Set<String> weeklyIds, long now, ZoneId zone) {
    // The cache is rebuilt when the ids or weekly ids differ, a minute has passed, or the clock
    // went back. Computed at 1,000,000, it is reused until 1,059,999 and rebuilt at 1,060,000.
    if (historyCache == null || !historyCacheIds.equals(desktopIds) || !historyCacheWeekly.equals(weeklyIds)
        || now < historyCacheAt || now - historyCacheAt >= 60_000) {
      historyCache = HistoryReport.of(desktopIds, history.hours(), history.windows(),
          historyDays, now, zone, this::sessionName, weeklyIds);
      // These are copies, so a caller changing its list afterwards does not change the cache key.
      historyCacheIds = List.copyOf(desktopIds);
      historyCacheWeekly = Set.copyOf(weeklyIds);
      historyCacheAt = now;
    }
    return historyCache;
  }

  // What every monitor's scan found, merged per key.
  public synchronized Map<Long, Set<String>> scanSessions() {
    Map<Long, Set<String>> sessions = new HashMap<>();
    for (AccountMonitor monitor : monitors.values()) {
      for (var found : monitor.scanSessions().entrySet()) {
        // The TreeSet merges ids found by more than one monitor and keeps them sorted.
        sessions.computeIfAbsent(found.getKey(), id -> new TreeSet<>()).addAll(found.getValue());
      }
    }
    return sessions;
  }

  // One history slot, with each account's weekly rate per token where its
  // monitor knows one.
  public synchronized HistorySlot historySlot(
      List<String> accounts, List<long[]> ranges, List<long[]> focus, long from, long to, long until) {
    Map<String, Double> rates = new HashMap<>();
    for (String account : accounts) {
      AccountMonitor monitor = monitors.get(account);
      // Hidden accounts and accounts not yet refreshed have no monitor and so get no rate.
      Double rate = monitor == null ? null : monitor.weeklyPctPerToken();
      if (rate != null) {
        rates.put(account, rate);
      }
    }
    return HistorySlots.of(accounts, history.hours(),
        ranges, focus, from, to, until, this::sessionName, rates);
  }

  // How to resume a session, from whichever monitor knows it.
  public synchronized Session.Resume resumed(String id) {
    for (AccountMonitor monitor : monitors.values()) {
      Session.Resume found = monitor.resumed(id);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  // A session's name from the first monitor that knows it.
  private String sessionName(String sessionId) {
    for (AccountMonitor monitor : monitors.values()) {
      String name = monitor.sessionName(sessionId);
      if (name != null) {
        return name;
      }
    }
    return null;
  }

  // Days of history to keep.
  public synchronized int historyDays() {
    return historyDays;
  }

  public synchronized void setHistoryDays(int days, long now) throws IOException {
    if (!HistoryStore.KEEP_CHOICES.contains(days)) {
      throw new IllegalArgumentException("not a retention choice");
    }
    historyDays = days;
    savePrefs();
    // Prune right away rather than at the next hourly prune.
    history.prune(days, history.keepTime(now));
    historyCache = null;
  }

  // The history cutoff as of the last refresh, zero before the first.
  public long keepTime() {
    return keepTime;
  }

  // Deletes all history.
  public synchronized void deleteHistory(long now) throws IOException {
    // The cache is dropped before the delete, so even a failed delete leads to a fresh computation
    // next time.
    historyCache = null;
    history.deleteAll(now);
  }

  public synchronized HistoryExport.Choice exportChoice() {
    return exportChoice;
  }

  public synchronized void setExportChoice(HistoryExport.Choice choice) throws IOException {
    exportChoice = choice;
    savePrefs();
  }

  public synchronized boolean hideDetailNames() {
    return hideDetailNames;
  }

  public synchronized void setHideDetailNames(boolean on) throws IOException {
    hideDetailNames = on;
    savePrefs();
  }

  // A host:port address that is not a relay link.
  private static boolean plainAddress(String value) {
    return value != null && PairingLink.isAddress(value)
        && !RelayProtocol.isRelay(value);
  }

  // The dismissed sessions; setting them prunes expired entries.
  public synchronized Dismissals dismissed() {
    return dismissed;
  }

  public synchronized void setDismissed(Dismissals kept) throws IOException {
    // Expiry is judged by this machine's wall clock at the moment of setting.
    dismissed = kept.prune(System.currentTimeMillis());
    keepPrefs();
  }

  // The notification settings. A null keeps DEFAULT.
  public synchronized NotifyPrefs notifyPrefs() {
    return notify;
  }

  public synchronized void setNotifyPrefs(NotifyPrefs kept) throws IOException {
    notify = kept == null ? NotifyPrefs.DEFAULT : kept;
    keepPrefs();
  }

  // The look the page applies. A null keeps DEFAULT.
  public synchronized Appearance appearance() {
    return appearance;
  }

  public synchronized void setAppearance(Appearance kept) throws IOException {
    appearance = kept == null ? Appearance.DEFAULT : kept;
    keepPrefs();
  }

  // The meters' settings. A null keeps DEFAULT.
  public synchronized MeterPrefs meterPrefs() {
    return meters;
  }

  public synchronized void setMeterPrefs(MeterPrefs kept) throws IOException {
    meters = kept == null ? MeterPrefs.DEFAULT : kept;
    keepPrefs();
  }

  // The order the tiles are shown in. A null keeps NONE.
  public synchronized SessionOrder sessionOrder() {
    return order;
  }

  // Stamped with this machine's clock.
  public synchronized void setSessionOrder(SessionOrder kept) throws IOException {
    setSessionOrder(kept, System.currentTimeMillis());
  }

  public synchronized void setSessionOrder(SessionOrder kept, long at) throws IOException {
    order = kept == null ? SessionOrder.NONE : kept;
    // A negative stamp becomes 0, which is also the value that is never written to the prefs.
    orderAt = Math.max(0, at);
    keepPrefs();
  }

  public synchronized long sessionOrderAt() {
    return orderAt;
  }

  // Keeps a delivered numbered order only when its stamp is newer than the
  // kept one. Returns whether anything changed.
  public synchronized boolean takeOrder(NumberedOrder numbered,
      Map<Integer, String> numberToId) throws IOException {
    // An equal stamp is refused, so a repeated delivery changes nothing. Any positive stamp beats
    // a kept 0.
    if (numbered.at() <= orderAt) {
      return false;
    }
    setSessionOrder(numbered.toOrder(numberToId), numbered.at());
    return true;
  }

  /**
   * Only values that differ from their default are written. On load, an absent key reads back as
   * the default through isOn, fromJson or the field initializers.
   */
  private void savePrefs() throws IOException {
    Map<String, Object> prefs = new LinkedHashMap<>();
    prefs.put("v", 1L);
    prefs.put("demo", demo);
    prefs.put("phoneLink", phoneLink);
    if (tunnel != null) {
      prefs.put("tunnel", tunnel);
    }
    if (relay != null) {
      prefs.put("relay", relay);
    }
    // Written in lower case; Route.from matches without regard to case.
    prefs.put("route", route.name().toLowerCase(java.util.Locale.ROOT));
    if (away) {
      prefs.put("away", Boolean.TRUE);
    }
    if (bluetooth) {
      prefs.put("bluetooth", Boolean.TRUE);
    }
    if (shareDetails) {
      prefs.put("shareDetails", Boolean.TRUE);
    }
    if (statusFile) {
      prefs.put("statusFile", Boolean.TRUE);
    }
    if (outageCheck) {
      prefs.put("outageCheck", Boolean.TRUE);
    }
    if (relayScripts) {
      prefs.put("relayScripts", Boolean.TRUE);
    }
    if (!pcName.equals("My PC")) {
      prefs.put("pcName", pcName);
    }
    if (hideDetailNames) {
      prefs.put("hideDetailNames", Boolean.TRUE);
    }
    // The choice is written only once it differs from the default.
    if (!exportChoice.equals(HistoryExport.Choice.DEFAULT)) {
      prefs.put("exportChoice", exportChoice.save());
    }
    if (compactTyped != null) {
      prefs.put("compactWindow", compactTyped);
    }
    if (meterUsesSetting) {
      prefs.put("meterUsesSetting", Boolean.TRUE);
    }
    if (!dismissed.entries().isEmpty()) {
      prefs.put("dismissed", dismissed.toJson());
    }
    if (!notify.equals(NotifyPrefs.DEFAULT)) {
      prefs.put("notify", notify.toJson());
    }
    if (!meters.equals(MeterPrefs.DEFAULT)) {
      prefs.put("meters", meters.toJson());
    }
    if (!appearance.equals(Appearance.DEFAULT)) {
      prefs.put("appearance", appearance.toJson());
    }
    if (!order.equals(SessionOrder.NONE)) {
      prefs.put("sessionOrder", order.toText());
    }
    if (orderAt > 0) {
      prefs.put("sessionOrderAt", orderAt);
    }
    if (!quietChecked.isEmpty()) {
      prefs.put("quietChecked", new ArrayList<Object>(quietChecked));
    }
    if (historyDays != HistoryStore.DEFAULT_KEEP_DAYS) {
      prefs.put("historyDays", (long) historyDays);
    }
    AtomicFiles.writeString(prefsFile, Json.write(prefs));
  }

  // A tick's worth: discover accounts, monitor each, return the state to
  // draw. In demo mode nothing is read from the folders.
  public synchronized DisplayState refresh(long now) {
    if (demo) {
      return DisplayState.demo(now);
    }

    // Rediscover at most every REDISCOVER_MS, or when the clock went back.
    if (lastDiscovery == Long.MIN_VALUE || now - lastDiscovery >= REDISCOVER_MS || now < lastDiscovery) {
      lastDiscovery = now;
      if (!registry.addDiscovered(AccountRegistry.discover(env)).isEmpty()) {
        trySave();
      }
    }
    // Any save that failed earlier is tried again on every tick.
    saveUnsaved();
    // This runs before keepTime is set for this tick, so its update sees the previous tick's
    // cutoff, which is zero on the first tick.
    hideQuietOnce(now);
    keepTime = history.keepTime(now);

    List<AccountView> views = new ArrayList<>();
    List<DisplayState.Hidden> hidden = new ArrayList<>();
    for (Account account : registry.accounts()) {
      if (account.hidden()) {
        hidden.add(new DisplayState.Hidden(account.id(), account.alias()));
        continue;
      }
      // Monitors are created on first sight and kept. A hidden account keeps its monitor, but it
      // is not updated.
      AccountMonitor monitor = monitors.computeIfAbsent(
          account.id(), id -> new AccountMonitor(account, dataDir));
      // The compact choice is pushed every tick, so a changed setting takes effect on the next
      // refresh.
      monitor.compactChoice(new ModelBuilder.CompactChoice(compactTyped, meterUsesSetting));
      views.add(monitor.update(now, keepTime));
      try {
        // A failure for one account leaves the others' tiles and history to go on.
        monitor.recordHistory(history, now);
      } catch (IOException | RuntimeException kept) {
        // Failing to record history must not stop the tiles.
      }
    }
    // Prune at most hourly, or when the clock went back.
    if (lastPrune == Long.MIN_VALUE || now - lastPrune >= HourBucket.HOUR_MS || now < lastPrune) {
      lastPrune = now;
      try {
        history.prune(historyDays, keepTime);
      } catch (IOException kept) {
        // Tried again at the next hourly prune.
      }
    }
    dropGone(views, hidden);
    return DisplayState.real(sessionNames.apply(views), hidden, now).withOther(other.read());
  }

  // Drops sessions no longer shown from the saved order. Skipped while any
  // account is hidden, since its sessions are not in the views.
  private void dropGone(List<AccountView> views, List<DisplayState.Hidden> hidden) {
    // While any account is hidden its sessions are missing from the views, so pruning the order
    // then would drop tiles that still exist.
    if (!hidden.isEmpty() || order.equals(SessionOrder.NONE)) {
      return;
    }
    Set<String> seen = new HashSet<>();
    for (AccountView view : views) {
      view.sessions.forEach(tile -> seen.add(tile.sessionId));
      view.closed.forEach(comeback -> seen.add(comeback.sessionId));
    }
    SessionOrder kept = order.keepOnly(seen);
    // The order is saved only when keepOnly returns a different instance than the one kept.
    if (kept != order) {
      order = kept;
      trySavePrefs();
    }
  }

  // Tiles that belong to no account.
  public OtherTiles otherTiles() {
    return other;
  }

  // The names accounts are shown by: aliased accounts keep their alias, the
  // others get the first "Account N" nobody else holds.
  public synchronized Map<String, String> phoneAliases() {
    // Aliases chosen by the user are reserved first, compared without case, so a generated label
    // never repeats one. With a folder-named account followed by one aliased "Account 1", the
    // first gets "Account 2".
    Set<String> taken = new HashSet<>();
    for (Account account : registry.accounts()) {
      if (!account.aliasFromFolder()) {
        taken.add(account.alias().toLowerCase(Locale.ROOT));
      }
    }
    Map<String, String> labels = new LinkedHashMap<>();
    List<Account> accounts = registry.accounts();
    for (int i = 0; i < accounts.size(); i++) {
      Account account = accounts.get(i);
      if (!account.aliasFromFolder()) {
        labels.put(account.id(), account.alias());
      } else {
        // Numbering starts at the list position, and each generated label is reserved too. Three
        // folder-named accounts therefore get Account 1, 2 and 3.
        int n = i + 1;
        while (taken.contains(("Account " + n).toLowerCase(Locale.ROOT))) {
          n++;
        }
        String label = "Account " + n;
        taken.add(label.toLowerCase(Locale.ROOT));
        labels.put(account.id(), label);
      }
    }
    return labels;
  }

  // Renames an account, moving the notify and meter settings kept under its
  // shown name to the new one.
  public synchronized void rename(String account, String alias) throws IOException {
    // Notify and meter settings are keyed by the shown name, not the id. The name is read before
    // and after the rename so the settings follow it, including a generated "Account N" label.
    String oldName = phoneAliases().get(account);
    Account renamed = registry.rename(account, alias);
    String newName = phoneAliases().get(account);
    usagemonitor.core.NotifyPrefs movedNotify = notify.renamed(oldName, newName);
    usagemonitor.core.MeterPrefs movedMeters = meters.renamed(oldName, newName);
    AccountMonitor monitor = monitors.get(account);
    if (monitor != null) {
      monitor.rename(renamed);
    }
    // renamed hands back the same instance when nothing moved, and only then is the prefs save
    // skipped.
    if (movedNotify != notify || movedMeters != meters) {
      notify = movedNotify;
      meters = movedMeters;
      trySavePrefs();
    }
    saveAccounts();
  }

  // Hides or shows an account.
  public synchronized void setHidden(String account, boolean hidden) throws IOException {
    Account updated = registry.setHidden(account, hidden);
    AccountMonitor monitor = monitors.get(account);
    if (monitor != null) {
      monitor.rename(updated);
    }
    saveAccounts();
  }

  // The status line setup for one account, by id.
  public synchronized StatusLineSetup setup(String account, StatusLineSetup.Access access) {
    Account wanted = registry.byId(account);
    if (wanted == null) {
      throw new IllegalArgumentException("unknown account");
    }
    // An id not in the registry is refused rather than given a setup with no config dir.
    return new StatusLineSetup(wanted.configDir(), account, new Spool(dataDir, account), env, access);
  }

  // The hook command for an account, run with the given java and jar.
  public String hookCommand(String account, Path java, Path jar) {
    return HookCommand.build(env, java, jar, account, dataDir);
  }

  // The java executable of the running JVM.
  public static Path currentJava() {
    // The empty default keeps a missing os.name from throwing.
    String exe = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
        ? "java.exe" : "java";
    return Paths.get(System.getProperty("java.home"), "bin", exe);
  }

  // The running jar, or null when not run from a jar.
  public static Path currentJar() {
    try {
      // The code source or its location can be null, hence the NullPointerException in the catch.
      Path p = Paths.get(AppCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return Files.isRegularFile(p) && p.getFileName().toString().endsWith(".jar") ? p : null;
    } catch (URISyntaxException | SecurityException | NullPointerException | IllegalArgumentException e) {
      return null;
    }
  }

  private void saveAccounts() throws IOException {
    // Rediscovery first means folders found since the last tick are written too.
    registry.addDiscovered(AccountRegistry.discover(env));
    // The flag is set before the write so that a throwing save leaves it set; saveUnsaved on the
    // next tick then writes the file again.
    accountsUnsaved = true;
    registry.save(accountsFile);
    accountsUnsaved = false;
  }

  // Looks at each account once: one that has never carried a hook, shows no
  // sessions and has no transcript written within QUIET_MS is hidden. The
  // check goes by the newest transcript, not the folder's own timestamps.
  private void hideQuietOnce(long now) {
    boolean marked = false;
    for (Account account : registry.accounts()) {
      // An account is marked checked before anything else, hidden ones included. It is judged once
      // only, so showing it again later is not undone by this check.
      if (quietChecked.contains(account.id())) {
        continue;
      }
      quietChecked.add(account.id());
      marked = true;
      if (account.hidden()) {
        continue;
      }
      AccountView seen = monitors.computeIfAbsent(
          account.id(), id -> new AccountMonitor(account, dataDir)).update(now, keepTime);
      // Quiet means all three hold. A folder with no transcripts gives Long.MIN_VALUE and counts
      // as quiet; a failed walk gives Long.MAX_VALUE and never does. QUIET_MS is 259,200,000 ms,
      // so at now = 1,000,000,000 the newest transcript must be older than 740,800,000.
      if (seen.hookLastMillis < 0 && seen.sessions.isEmpty()
          && lastTranscriptMillis(account.configDir()) < now - QUIET_MS) {
        Account hiddenAccount = registry.setHidden(account.id(), true);
        // The computeIfAbsent above guarantees the monitor exists.
        monitors.get(account.id()).rename(hiddenAccount);
        trySave();
      }
    }
    if (marked) {
      trySavePrefs();
    }
  }

  // The newest lastModifiedTime under projects/, Long.MIN_VALUE when the folder
  // holds no transcripts at all. Any failure reads as "just used" on purpose:
  // this heuristic may miss a hide, it must never hide a live account.
  static long lastTranscriptMillis(Path configDir) {
    Path projects = configDir.resolve("projects");
    if (!Files.isDirectory(projects)) {
      return Long.MIN_VALUE;
    }
    long[] newest = {Long.MIN_VALUE};
    // Only files within three levels of projects/ are looked at.
    try (var walk = Files.walk(projects, 3)) {
      walk.filter(p -> p.getFileName().toString().endsWith(".jsonl")).forEach(p -> {
        try {
          newest[0] = Math.max(newest[0], Files.getLastModifiedTime(p).toMillis());
        } catch (IOException ignored) {
          // a file that cannot be read is skipped
        }
      });
    } catch (IOException | UncheckedIOException e) {
      return Long.MAX_VALUE;
    }
    return newest[0];
  }

  // Saves the prefs and reports a failure, leaving the flag set so a later
  // save tries again.
  private void keepPrefs() throws IOException {
    // keepPrefs sets the flag, unlike a bare savePrefs, so a failure here is retried by
    // saveUnsaved on a later tick. The IOException still reaches the caller.
    prefsUnsaved = true;
    savePrefs();
    prefsUnsaved = false;
  }

  private void trySave() {
    accountsUnsaved = true;
    saveUnsaved();
  }

  private void trySavePrefs() {
    prefsUnsaved = true;
    saveUnsaved();
  }

  // Writes whatever the flags say is unsaved. A save that fails keeps its
  // flag for the next attempt.
  private void saveUnsaved() {
    try {
      if (accountsUnsaved) {
        registry.save(accountsFile);
        accountsUnsaved = false;
      }
      if (prefsUnsaved) {
        // keepPrefs rethrows; the catch below keeps the flag set.
        keepPrefs();
      }
    } catch (IOException kept) {
      // Retried by the next save.
    }
  }

  // Where remote traffic goes: nowhere, our relay, or the user's own tunnel
  // or relay.
  public enum Route {
    NONE, OURS, OWN;

    static Route from(String word) {
      for (Route route : values()) {
        if (route.name().equalsIgnoreCase(word)) {
          return route;
        }
      }
      // A null or unknown word gives NONE, since equalsIgnoreCase(null) is false.
      return NONE;
    }
  }

  // ---- prefs file ----

  private static Map<String, Object> readPrefs(Path file) throws IOException {
    try {
      // A missing file reads as an empty map, so every setting takes its default.
      return Files.isRegularFile(file) ? Json.parseObject(AtomicFiles.readString(file)) : Map.of();
    } catch (JsonException corrupt) {
      return Map.of(); // a damaged prefs file must not stop the window from opening
    }
  }

  private static boolean isOn(Map<String, Object> prefs, String key) {
    // A missing key, or any value Json.bool does not return as TRUE, counts as off.
    return Boolean.TRUE.equals(Json.bool(prefs, key));
  }
}
