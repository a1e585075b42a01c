package usagemonitor.desktop.link;

import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import usagemonitor.core.link.Channel;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.PcName;
import usagemonitor.core.link.RelayBox;
import usagemonitor.core.link.RelayProtocol;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.NumberedOrder;
import usagemonitor.core.payload.PayloadException;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.desktop.scripts.AuditLog;
import usagemonitor.desktop.scripts.ScriptManager;

/**
 * The desktop side of the phone link: listens for phones, runs the pairing, and, once
 * paired, sends the latest numbers. It listens on every private-network address, can
 * advertise itself over mDNS so a phone finds it on its own, and can follow the
 * link's addresses as networks come and go.
 */
public final class PhoneLink implements Closeable {

	public static final int DEFAULT_PORT = 47823;

	private final Path dataDir;
	private final SecureRandom random;
	private final LongSupplier clock;
	private final Supplier<List<InetAddress>> addressSource;
	private final int port;
	private final boolean discovery;
	private final Events events;
	/**
	 * Handed to the registry only when registry() first opens it.
	 */
	private LongSupplier keepTime = () -> Long.MAX_VALUE;

	private DeviceRegistry devices;
	private StaticKeys keys;
	private LinkServer server;
	private Consumer<NumberedOrder> orderSink;
	private Function<byte[], byte[]> slotSource;

	private MdnsResponder mdns;
	
	private List<InetAddress> boundTo = List.of();
	private List<InetAddress> networkAddrs = List.of();
	private String tunnel;
	/** The Stintmon relay to tunnel the link out through. */
	private String relay;
	private RelayHost relayHost;
	/** The Stintmon mailbox to leave the numbers with, so a phone not under the same roof still sees them. */
	private String mailbox;
	/** The loop that keeps the numbers in the mailbox. */
	private RelayBoxPusher boxPusher;
	/** Whether the enabled scripts are put onto the relay. */
	private boolean relayScripts;
	/** The name this PC puts on the pairing offer and the computers list. */
	private String pcName = "My PC";
	/** The loop that keeps the enabled scripts in the mailbox box. */
	private RelayScriptPusher scriptPusher;
	/** This computer's Bluetooth server connection, or {@code null} where there is none. */
	private Rfcomm rfcomm;
	/** Whether {@link #rfcomm} has been asked of the system yet. */
	private boolean rfcommChecked;
	/** Whether the link is also listened for over Bluetooth, where the hardware can. */
	private boolean bluetooth;
	/** Where this computer listens over Bluetooth, when it does. */
	private BluetoothListener bluetoothListener;
	/** Why the Bluetooth listener is not running, when it should be. */
	private String bluetoothProblem;
	private LinkPayload latest;
	/** Whether the user wants the link running. Distinct from whether it is running. */
	private boolean wanted;
	private ScriptManager scripts;
	/** The question about an unknown phone asking to pair. */
	private volatile LinkServer.PairApproval approval;
	/** The log of phones paired, refused and marked lost. */
	private AuditLog deviceLog;

	/** The loopback address the tunnel is dialed into. */
	static final InetAddress TUNNEL_BIND = loopback4();

	/** The longest relay address that still fits in a pairing offer, after its {@code r/} prefix. */
	public static final int MAX_RELAY_LENGTH = PairingLink.MAX_URI_LENGTH
		- PairingLink.FIXED_URI_LENGTH - "r/".length();

	/** The longest tunnel address that still fits in a pairing offer. */
	public static final int MAX_TUNNEL_LENGTH = PairingLink.MAX_URI_LENGTH
		- PairingLink.FIXED_URI_LENGTH;
	/**
	 * @param dataDir       where the identity and the device registry live
	 * @param random        for the handshake and the pairing codes
	 * @param clock         the time, for pairing windows
	 * @param addressSource the current addresses to listen on and to offer pairing codes for
	 * @param port          the port to listen on; another one is taken when it is busy
	 * @param discovery     whether to advertise mDNS discovery
	 * @param events        notified as this moves, so the menu redraws
	 */
	public PhoneLink(Path dataDir, SecureRandom random, LongSupplier clock, Supplier<List<InetAddress>> addressSource,
			int port, boolean discovery, Events events) {
		this.dataDir = dataDir;
		this.random = random;
		this.clock = clock;
		this.addressSource = addressSource;
		this.port = port;
		this.discovery = discovery;
		this.events = events;
	}

	
	public synchronized boolean running() {
		return server != null;
	}
	
	/**
	 * Whether the user wants the link running. The link can be stopped while this is set, so this is the state the controls should show, and a restart should keep.
	 */
	public synchronized boolean wanted() {
		return wanted;
	}

	/**
	 * Starts listening on every private-network address. Throws when there is no way in at all; the link stays wanted, so {@link #followAddresses()} starts it once one appears.
	 */
	public synchronized void start() throws IOException {
		// Set before anything can throw, so a start that finds no way in still leaves the link
		// wanted, and followAddresses() starts it later.
		wanted = true;
		if (server != null)
			return;
		List<InetAddress> wanted = wantedAddresses();
		if (!canRun(wanted))
			throw new IOException("no private network");
		listen(wanted);
	}

	/**
	 * Whether there is some way in left for a phone to find this link: a private address, a relay to keep a tunnel to, a mailbox to leave the numbers with, or Bluetooth.
	 */
	private boolean canRun(List<InetAddress> addrs) {
		return !addrs.isEmpty() || relay != null || mailbox != null || bluetooth;
	}

	/**
	 * Use the given way to listen for Bluetooth instead of asking the system.
	 */
	synchronized void useRfcomm(Rfcomm rfcomm) {
		this.rfcomm = rfcomm;
		this.rfcommChecked = true;
	}

	/**
	 * The way this system listens for Bluetooth, asked of the system once. {@code null} where there is none.
	 */
	private Rfcomm rfcomm() {
		// A null answer is kept as well, so a system without Bluetooth is asked only once.
		// useRfcomm() sets the flag so the system is never asked.
		if (!this.rfcommChecked) {
			this.rfcomm = Rfcomm.forThisSystem();
			this.rfcommChecked = true;
		}
		return this.rfcomm;
	}

	/**
	 * Whether there is a way to listen for Bluetooth here.
	 */
	public synchronized boolean bluetoothAvailable() {
		return rfcomm() != null;
	}

	public synchronized void setBluetooth(boolean want) throws IOException {
		// Checked before anything changes, so a refused request leaves bluetooth as it was.
		// Turning it off never throws here.
		if (want) {
			if (rfcomm() == null) {
				throw new IOException("Bluetooth is not available in Stintmon on this system yet");
			}
		}
		if (want == bluetooth) {
			return;
		}
		bluetooth = want;
		// The link is not running: start it if it is wanted and now has a way in.
		if (server == null) {
			var addrs = wantedAddresses();
			if (wanted && canRun(addrs)) {
				listen(addrs);
			}
			return;
		}
		restart();
	}

	public synchronized boolean bluetooth() {
		return bluetooth;
	}

	/**
	 * What Bluetooth is doing over the link: "ready (&lt;radio address&gt;)", or why not.
	 * {@code null} when Bluetooth is off or the link is not running.
	 */
	public synchronized String bluetoothState() {
		if (!bluetooth || server == null)
			return null;
		if (bluetoothListener == null || !bluetoothListener.running())
			return "not working: " + (bluetoothProblem != null ? bluetoothProblem : "Bluetooth stopped");
		return "ready (" + bluetoothListener.radioAddress() + ")";
	}

	/**
	 * getByAddress does no lookup and throws only for an array of the wrong length, so this cannot
	 * fail for four bytes.
	 */
	private static InetAddress loopback4() {
		try {
			return InetAddress.getByAddress(new byte[] 
					{ 127, 0, 0, 1 });
		}
		catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	
	private List<InetAddress> wantedAddresses() {
		var addrs = new ArrayList<>(addressSource.get());
		
		if (tunnel != null 
				&& !addrs.contains(TUNNEL_BIND)) {
			
			addrs.add(TUNNEL_BIND);
		}
		
		// An immutable copy, so followAddresses() can compare it with boundTo by value.
		return List.copyOf(addrs);
	}

	/**
	 * Tunnels the link through the given address, or stops doing that when it is {@code null}.
	 * A phone then dials that address.
	 */
	public synchronized void setTunnel(String addr) throws IOException {
		// An address in relay form is refused as a tunnel; it belongs in setRelay().
		if (addr != null && (!PairingLink.isAddress(addr)
				|| RelayProtocol.isRelay(addr) || addr.length() > MAX_TUNNEL_LENGTH)) {
			throw new IllegalArgumentException("not a host:port address");
		}
		if (Objects.equals(addr, tunnel)) {
			return;
		}
		// A tunnel changes wantedAddresses() by adding the loopback bind, so a running link is
		// rebound.
		tunnel = addr;
		
		// One way in at a time: a tunnel replaces the relay.
		if (addr != null) {
			relay = null;
		}
		restart();
	}

	/**
	 * Tunnels the link out through a Stintmon relay, or stops doing that when it is {@code null}.
	 */
	public synchronized void setRelay(String addr) throws IOException {
		if (addr != null
				&& (!PairingLink.isAddress(addr)
					|| RelayProtocol.isRelay(addr)
					|| addr.length() > MAX_RELAY_LENGTH)) {
			
			throw new IllegalArgumentException("not a host:port address");
		}
		
		if (Objects.equals(addr, relay)) {
			return;
		}
		relay = addr;
		// One way in at a time: a relay replaces the tunnel.
		if (addr != null) {
			tunnel = null;
		}
		
		restart();
	}
	
	/** 
	 * Whether this can be the address of a Stintmon mailbox: a host:port address that is no relay, box or Bluetooth address and fits in a pairing offer. */
	public static boolean isMailboxAddress(String addr) {
		// Held to the same length limit as a relay address.
		return addr != null && PairingLink.isAddress(addr)
			&& !RelayProtocol.isRelay(addr)
			&& !RelayBox.isBox(addr)
			&& !PairingLink.isBluetooth(addr)
			&& addr.length() <= MAX_RELAY_LENGTH;
	}

	/**
	 * Leaves the numbers with a Stintmon mailbox, or stops doing that when it is {@code null}.
	 */
	public synchronized void setMailbox(String addr) throws IOException {
		if (addr != null && !isMailboxAddress(addr)) {
			throw new IllegalArgumentException("not a host:port address");
		}
		if (Objects.equals(addr, mailbox)) {
			return;
		}
		// A mailbox does not clear the tunnel or relay; it can run beside either.
		mailbox = addr;
		restart();
	}

	/**
	 * The mailbox address the numbers are left with, or {@code null}. */
	public synchronized String mailbox() {
		return mailbox;
	}

	/**
	 * What happened the last time the numbers were put into the mailbox, in words,
	 * or {@code null} when no mailbox loop is running.
	 */
	public synchronized String mailboxState() {
		if (boxPusher == null)
			return null;
		// plainState() matches these exact texts and prefixes, so a change to one wording must be
		// made there as well.
		return switch (boxPusher.state()) {
		case KEPT 		   -> "the numbers are there for your phones";
		case OLD_RELAY 	   -> "the numbers are there, but the relay takes only 4 KB, so on a busy day some details are left out (update the relay)";
		case REFUSED   	   -> "refused (add this PC's relay ID to the relay's list)";
		case UNREACHABLE   -> "not reachable, trying again";
		case TOO_MANY  	   -> "it keeps numbers for 8 phones per PC at most";
		// Before the first answer there is nothing to show yet; "too big" is shown the same way.
		case WAITING,
			 TOO_BIG  -> "connecting";
		};
	}

	/**
	 * Boils a mailbox state down to one word: {@code connected}, {@code reconnecting}
	 * or {@code unavailable}; {@code null} for anything else.
	 */
	public static String plainState(String said) {
		if (said == null) {
			return null;
		}
		if (said.equals("the numbers are there for your phones")
			|| said.startsWith("the numbers are there, but the relay takes only ")) {
			return "connected";
		}
		if (said.equals("not reachable, trying again")) {
			return "reconnecting";
		}
		if (said.equals("refused (add this PC's relay ID to the relay's list)")
			|| said.startsWith("it keeps numbers for ")) {
			
			return "unavailable";
		}
		// Still connecting, or a state this does not know.
		return null;
	}

	/**
	 * Turns putting the enabled scripts onto the relay on or off. */
	public synchronized void setRelayScripts(boolean on) {
		if (on == this.relayScripts) {
			return;
		}
		this.relayScripts = on;
		if (on) {
			startScriptPusher();
		}
		else {
			stopScriptPusher();
		}
	}

	/**
	 * The name this PC puts on the pairing offer and the computers list.
	 * The name is cleaned first, and a running link publishes it at once. */
	public synchronized void setPcName(String name) {
		this.pcName = PcName.clean(name);
		if (server != null) {
			server.publishName(pcName);
		}
	}

	/**
	 * Whether the enabled scripts go onto the relay. Off until the user turns it on. */
	public synchronized boolean relayScripts() {
		return relayScripts;
	}

	/**
	 * What happened the last time the scripts were put onto the relay, in words,
	 * or {@code null} when no script loop is running.
	 */
	public synchronized String relayScriptsState() {
		if (scriptPusher == null)
			return null;
		return switch (scriptPusher.state()) {
		case ON 		 -> "on: your phones can turn the scripts they may control on and off through the relay";
		case REFUSED 	 -> "refused (add this PC's relay ID to the relay's list)";
		case UNREACHABLE -> "not reachable, trying again";
		case WAITING	 -> "connecting";
		};
	}

	/**
	 * The pusher needs a running server, a mailbox, scripts and the switch on. setRelayScripts(),
	 * setScripts() and listen() all call this, so whichever of them comes last starts it.
	 */
	private void startScriptPusher() {
		if (scriptPusher != null || !relayScripts 
				|| server == null || mailbox == null 
				|| scripts == null) {
			
			return;
		}
		// The pusher holds this manager; setScripts() replaces it by stopping and restarting the
		// pusher.
		var manager = this.scripts;
		scriptPusher = new RelayScriptPusher(mailbox, keys,  
				this::pairedPhones, manager::forPhones,
				manager, clock, random, events::changed);
		Thread.ofVirtual().name("relay-scripts").start(scriptPusher);
	}

	private void stopScriptPusher() {
		if (scriptPusher != null) {
			scriptPusher.stop();
			scriptPusher = null;
		}
	}

	public synchronized String relay() {
		return relay;
	}

	/**
	 * What happened the last time this opened a tunnel, in words.
	 */
	public synchronized String relayState() {
		if (relayHost == null)
			return null;
		
		return switch (relayHost.state()) {
		case CONNECTED   -> "connected";
		case UNREACHABLE -> "not reachable, trying again";
		case REFUSED	 -> "refused (add this PC's relay ID to the relay's list)";
		default			 -> "connecting";
		};
	}

	/**
	 * This PC's relay ID, the one a relay lists to let it in. Loads or creates the identity, so this can fail where starting the link would too.
	 */
	public synchronized String relayId() throws IOException {
		// listen() then reuses these keys rather than loading them again.
		if (keys == null) {
			keys = LinkKeys.loadOrCreate(dataDir, random);
		}
		return RelayServer.relayIdText(keys.publicKey());
	}

	/**
	 * This only acts on a running link; a stopped one picks up the new settings at its next
	 * listen(). When no way in is left after the shutdown, the link stays down but still wanted,
	 * so followAddresses() brings it back.
	 */
	private void restart() throws IOException {
		if (server == null)
			return;
		
		shutDown();
		var addrs = wantedAddresses();
		if (canRun(addrs)) {
			listen(addrs);
		}
	}

	public synchronized String tunnel() {
		return tunnel;
	}

	private void listen(List<InetAddress> addrs) throws IOException {
		var dr = registry();
		
		if (keys == null) {
			keys = LinkKeys.loadOrCreate(dataDir, random);
		}
		
		var srv = new LinkServer(keys, dr, random, clock, new LinkServer.Listener() {
			
			@Override
			public void paired(DeviceRegistry.Device device) {
				logDevice(device.pairedAtMillis, device.name, "new phone allowed and paired");
				events.changed();
			}
			
			@Override
			public void lostPhoneTold(String name) {
				logDevice(clock.getAsLong(), name, 
						"lost phone reached this computer and was told to clear the app's data on it");
			}
			
			@Override
			public void pairRefused(String name, long atMillis, LinkServer.PairDecision decision) {
				logDevice(atMillis, name, decision == LinkServer.PairDecision.BLOCK
						? "new phone blocked" : "new phone not allowed in time, refused");
				events.changed();
			}
			
			@Override
			public void connectionsChanged(int count) {
				events.changed();
			}
		});
		
		// Each listen() builds a fresh server, so the settings kept on this object are handed to
		// it again here. This is how they survive restarts.
		srv.setPairApproval(this.approval);
		srv.setOrderSink(this.orderSink);
		srv.slots(this.slotSource);
		
		if (this.scripts != null) {
			srv.setScriptGate(this.scripts);
			publishScripts(srv);
		}
		
		// Before any address can be offered, so the first pairing already carries the name.
		srv.publishName(this.pcName);
		
		// No private address: the server runs unbound, reached only through the tunnel, relay, mailbox or Bluetooth below.
		
		int port = 0;
		if (addrs.isEmpty()) {
			srv.startUnbound();
		}
		else {
			try {
				port = srv.start(addrs, this.port);
			}
			catch (IOException e) {
				// The port may be taken; fall back to one the OS picks.
				
				if (this.port != 0) {
					// Only the configured port is retried on a port the OS picks. When 0 was asked
					// for already, the failure is real and goes up.
					port = srv.start(addrs, 0);
				}
				else {
					throw e;
				}
			}
			
		}
		
		// Set only after the server started, so a failed start leaves running() false and starts
		// none of the loops below.
		server = srv;
		
		if (relay != null) {
			relayHost = new RelayHost(relay, keys, 
					socket -> srv.handle(Channel.of(socket)), events::changed);
			Thread.ofVirtual().name("relay-host").start(relayHost);
		}
		
		if (mailbox != null) {
			boxPusher = new RelayBoxPusher(mailbox, keys, 
					this::phoneKeys, this::lostKeys, this::latestNumbers, 
					clock, random, events::changed);
			
			boxPusher.knowsOf(srv::knows);
			
			Thread.ofVirtual().name("relay-mailbox").start(boxPusher);
		}
		
		startScriptPusher();
		
		// Cleared on every listen, so a problem from an earlier start does not stay in
		// bluetoothState().
		bluetoothProblem = null;
	
		if (bluetooth && rfcomm() != null) {
			try {
				// A Bluetooth failure does not stop the link; its message is kept for
				// bluetoothState().
				bluetoothListener = BluetoothListener.start(rfcomm(), srv::handle);
			}
			catch (IOException e) {
				bluetoothProblem = e.getMessage();
			}
			
		}
		
		boundTo = addrs;
		var netOf = new ArrayList<>(addressSource.get());
		
		netOf.retainAll(addrs);
		networkAddrs = List.copyOf(netOf);
		
		// The new server gets the numbers held from before at once.
		publishNow();
		
		// The addresses a phone can reach this PC at, without duplicates.
		var fresh = List.copyOf(new LinkedHashSet<>(phoneAddresses()));

		// Addresses the server will not take are left unpublished.
		if (!fresh.isEmpty()) {
			// Addresses the server refuses are simply left unpublished.
			try {
				srv.publishAddresses(fresh);
			}
			catch (IllegalArgumentException ignore) {}
		}
		
		if (discovery && !networkAddrs.isEmpty()) {
			// Only IPv4 addresses are advertised over mDNS.
			var v4 = new ArrayList<Inet4Address>();
			
			for (var a : networkAddrs) {
				if (a instanceof Inet4Address a4) {
					v4.add(a4);
				}
			}
			
			try {
				// networkAddrs is only non-empty when addrs was, so port here is the one srv.start
				// returned, never the 0 left by the unbound branch. desktopId() is non-null here
				// because keys were loaded above.
				mdns = MdnsResponder.start(new MdnsMessages.Service(desktopId(), port, v4));
			}
			catch (IOException | RuntimeException e) {
				// Discovery is a convenience: the link works without it.
				mdns = null;
			}
		}
	}

	/** Stops listening and marks the link as not wanted. */
	public synchronized void stop() {
		// Cleared so followAddresses() leaves a link stopped on purpose alone.
		wanted = false;
		shutDown();
	}
	
	/** Tears the listeners down and forgets what they bound to, whether or not {@link #wanted} is set. */
	private void shutDown() {
		if (bluetoothListener != null) {
			bluetoothListener.close();
			bluetoothListener = null;
		}
		
		if (relayHost != null) {
			relayHost.stop();
			relayHost = null;
		}
		
		if (boxPusher != null) {
			boxPusher.stop();
			boxPusher = null;
		}
		
		stopScriptPusher();
		
		if (mdns != null) {
			mdns.close();
			mdns = null;
		}
		
		if (server != null) {
			server.close();
			server = null;
		}
		
		// Cleared with the server, so a stopped link has no bound addresses to compare or offer.
		boundTo = List.of();
		networkAddrs = List.of();
	}

	/** Stops the link. */
	@Override
	public void close() {
		stop();
	}


	/**
	 * Re-reads the private-network addresses and, when they changed, listens anew on them.
	 * It also starts a wanted link that was waiting for a way in; a link stopped on
	 * purpose is left alone. Returns whether the link was restarted or stopped.
	 */
	public synchronized boolean followAddresses() throws IOException {
		if (!wanted)
			return false;
		
		var addrs = wantedAddresses();
		
		// A running link restarts only when its addresses differ from what it bound to. A stopped
		// but wanted link starts as soon as there is some way in.
		boolean unchanged = server != null 
				? addrs.equals(boundTo) 
				: !canRun(addrs);
		
		if (unchanged) {
			return false;
		}
		
		shutDown();
		if (canRun(addrs)) {
			listen(addrs);
		}
		return true;
	}

	/** The payload to send to paired phones. */
	public synchronized void publish(LinkPayload payload) {
		publish(payload, false);
	}

	/**
	 * {@link #publish(LinkPayload)}, with the flag passed on to the server.
	 */
	public synchronized void publish(LinkPayload payload, boolean urgent) {
		this.latest = payload;
		publishNow(urgent);
	}

	private void publishNow() {
		publishNow(false);
	}

	/**
	 * The mailbox loop reads latest through latestNumbers(), so clearing it on failure keeps the
	 * oversized payload out of the mailbox too.
	 */
	private void publishNow(boolean urgent) {
		if (server == null)
			return;
		
		// The numbers changed, so the mailbox's copy is stale now; wake its loop.
		if (boxPusher != null) {
			boxPusher.nudge();
		}
		
		try {
			server.publish(latest, urgent);
		}
		catch (PayloadException e) {
			// Too big to send as is: hold the latest numbers back instead of failing.
			latest = null;
			try { server.publish(null); } catch (PayloadException ignore) {}
		}
	}

	/**
	 * The script manager whose enabled scripts go to paired phones. {@code null} publishes no scripts. */
	public synchronized void setScripts(ScriptManager scripts) {
		// Stopped before the manager is swapped, so no loop keeps pushing the old manager's
		// scripts. It is started again with the new one.
		stopScriptPusher();
		this.scripts = scripts;
		if (server != null) {
			server.setScriptGate(scripts);
			publishScripts(server);
		}
		startScriptPusher();
	}

	/**
	 * Where a phone's numbered orders go. */
	public synchronized void setOrderSink(Consumer<NumberedOrder> sink) {
		this.orderSink = sink;
		if (server != null)
			server.setOrderSink(sink);
	}

	/**
	 * Where the server looks up the slots a phone asks about. */
	public synchronized void slots(Function<byte[], byte[]> source) {
		this.slotSource = source;
		if (server != null)
			server.slots(source);
	}

	/**
	 * Enabled scripts changed: send the set to paired phones and wake the relay script loop. */
	public synchronized void scriptsChanged() {
		if (server != null) {
			publishScripts(server);
		}
		if (scriptPusher != null) {
			scriptPusher.nudge();
		}
	}

	private void publishScripts(LinkServer srv) {
		try {
			srv.publishScripts(this.scripts == null ? null : this.scripts.forPhones());
		}
		catch (PayloadException e) {
			// Too big to send: phones get an empty list instead.
			try {
				srv.publishScripts(new ScriptList(List.of()));
			}
			catch (PayloadException ignore) {}
		}
	}

	/** Opens pairing and returns the offer, carrying the addresses a phone can reach this PC at. */
	public synchronized PairingLink offerPairing() {
		if (server == null)
			throw new IllegalStateException("the phone link is off");
		return server.offerPairing(phoneAddresses());
	}

	/**
	 * The addresses to offer: every private address this link listens on, plus
	 * the tunnel or relay, the mailbox, and this computer's Bluetooth address,
	 * fitted together into a pairing offer.
	 */
	private List<String> phoneAddresses() {
		var fresh = new ArrayList<String>();
		for (var addr : server.boundAddresses()) {
			// Only addresses on a real network go into the offer, never the loopback tunnel bind.
			if (networkAddrs.contains(addr.getAddress())) {
				fresh.add(addr.getAddress().getHostAddress() + ":" + addr.getPort());
			}
		}
		
		var preferred = new ArrayList<String>();
		
		if (tunnel != null) {
			preferred.add(tunnel);
		}
		else if (relay != null) {
			preferred.add(RelayProtocol.relayAddress(relay));
		}
		
		if (mailbox != null) {
			preferred.add(RelayBox.boxAddress(mailbox));
		}
		
		// Only while the Bluetooth listener is up.
		if (bluetoothListener != null && bluetoothListener.running()) {
			preferred.add(PairingLink.bluetoothAddress(bluetoothListener.radioAddress()));
		}
		
		
		// The LinkedHashSet drops repeated addresses but keeps the first-seen order.
		return PairingLink.fitAll(List.copyOf(new LinkedHashSet<>(fresh)), preferred);
	}

	
	/**
	 * The lost phones' keys, copied, for the mailbox loop.
	 */
	private synchronized List<byte[]> lostKeys() {
		// Synchronized because the mailbox loop calls it from its own thread. The keys are cloned
		// so the loop holds its own arrays.
		var copies = new ArrayList<byte[]>();
		if (devices != null) {
			for (var lost : devices.lost(clock.getAsLong())) {
				copies.add(lost.key.clone());
			}
		}
		
		return copies;
	}

	/** The paired phones' keys, copied, for the mailbox loop. */
	private synchronized List<byte[]> phoneKeys() {
		var copies = new ArrayList<byte[]>();
		if (devices != null) {
			for (var dev : devices.list()) {
				copies.add(dev.key.clone());
			}
		}
		
		return copies;
	}

	/** The paired phones, for the relay script loop. */
	private synchronized List<DeviceRegistry.Device> pairedPhones() {
		return devices == null ? List.of() : devices.list();
	}

	/** The numbers to put into the mailbox, or {@code null} if there are none. It is the same payload the link sends. */
	private synchronized LinkPayload latestNumbers() {
		return latest;
	}

	/**
	 * Takes pairing off the air.
	 */
	public synchronized void cancelPairing() {
		if (server != null)
			server.cancelPairing();
	}

	/**
	 * Whether pairing is currently open; {@link #offerPairing()} opens it.
	 */
	public synchronized boolean pairingOpen() {
		return server != null && server.pairingOpen();
	}

	/**
	 * The addresses connections can be made on now, as {@code addr:port}.
	 */
	public synchronized List<String> listening() {
		var out = new ArrayList<String>();
		if (server != null) {
			for (var a : server.boundAddresses()) {
				out.add(a.getAddress().getHostAddress() + ":" + a.getPort());
			}
		}
		
		return out;
	}

	/**
	 * Live links, connecting and paired both.
	 */
	public synchronized int connections() {
		return server == null ? 0 : server.connectionCount();
	}

	/**
	 * @return whether this link also advertises itself over mDNS
	 */
	public synchronized boolean discovering() {
		return mdns != null;
	}

	/**
	 * The paired phones.
	 */
	public synchronized List<DeviceRegistry.Device> devices() throws IOException {
		return registry().list();
	}

	/**
	 * The keep time the device registry uses for lost phones, set when the registry is opened.
	 */
	public synchronized void setKeepTime(LongSupplier keepTime) {
		this.keepTime = keepTime;
	}

	/**
	 * Asks before allowing an unknown phone to pair. A running server gets it at once.
	 */
	public void setPairApproval(LinkServer.PairApproval approval) {
		this.approval = approval;
		LinkServer srv;
		
		synchronized (this) {
			srv = this.server;
		}
		
		if (srv != null) {
			srv.setPairApproval(approval);
		}
	}

	/**
	 * The most recent device events: who paired, who was refused, and who was marked lost.
	 * @param limit most lines returned
	 */
	public List<String> deviceLog(int limit) throws IOException {
		return devicesLog().latest(limit);
	}

	/**
	 * Synchronized so the log is created once; deviceLog(int) and logDevice() reach it without
	 * holding the monitor.
	 */
	private synchronized AuditLog devicesLog() {
		if (deviceLog == null) {
			deviceLog = AuditLog.devices(dataDir);
		}
		
		return deviceLog;
	}

	/*
	 * A failure here costs a log line only, never what is being logged.
	 */
	private void logDevice(long atMillis, String device, String what) {
		try {
			devicesLog().addEvent(atMillis, device, what);
		}
		catch (IOException ignore) {}
	}

	
	/**
	 * Marks a paired phone lost, by id (see {@link DeviceRegistry.Device#id}), through the running server or, when the link is off, in the registry.
	 * <p>
	 * Returns {@code false} when no such phone is paired.
	 */
	public synchronized boolean markLost(String id) throws IOException {
		// The whole list is scanned; with the same id twice, the last name is used.
		String name = null;
		for (var dev : registry().list()) {
			if (dev.id.equals(id)) {
				name = dev.name;
			}
		}
		
		if (name == null) {
			return false;
		}
		
		try {
			if (server != null) {
				server.markLost(id);
			}
			else {
				registry().markLost(id, clock.getAsLong());
			}
		}
		finally {
			logDevice(clock.getAsLong(), name, "marked lost: cut off from this computer");
			// Wake the mailbox loop so the change shows there now.
			if (boxPusher != null) {
				boxPusher.nudge();
			}
			phoneGone();
		}
		
		return true;
	}

	/**
	 * After a phone is gone: with none left paired, the phones' scripts are revoked
	 * ({@link ScriptManager#revokePhones()}). The events are told either way.
	 */
	private void phoneGone() throws IOException {
		// Scripts are revoked only when no phone is left paired; the events are told even if
		// revoking fails.
		try {
			if (scripts != null && registry().list().isEmpty()) {
				scripts.revokePhones();
			}
		}
		finally {
			events.changed();
		}
	}

	/**
	 * The phones marked lost.
	 */
	public synchronized List<DeviceRegistry.Lost> lostPhones() throws IOException {
		return registry().lost(clock.getAsLong());
	}

	/**
	 * Marks every paired phone lost in one go; see {@link #markLost}. Returns how many phones were paired.
	 * <p>
	 * A failure on one phone does not stop the rest; the last failure is thrown once all were tried.
	 * Afterwards the mailbox is written once more, so the change shows there at once.
	 */
	public int forgetAllPhones() throws IOException {
		IOException failed = null;
		int forgotten;
		RelayBoxPusher pusher;
		
		synchronized (this) {
			// Snapshot up front: markLost rewrites the registry as it goes.
			List<DeviceRegistry.Device> all = registry().list();
			
			// markLost is synchronized too; it re-enters the monitor held here. The count is of
			// phones paired at the snapshot, whether or not each one was marked.
			for (var dev : all) {
				try {
					markLost(dev.id);
				}
				catch (IOException e) {
					failed = e;
				}
				
			}
			
			forgotten = all.size();
			// Taken under the monitor, so the push below uses the pusher that was current then.
			pusher = boxPusher;
		}
		
		// Not under the monitor, so the menu does not wait on the push.
		if (pusher != null && forgotten > 0) {
			pusher.pushOnce();
		}
		
		if (failed != null) {
			throw failed;
		}
		
		return forgotten;
	}

	/**
	 * Forgets a phone by id (see {@link DeviceRegistry.Device#id}), through the running server or, when the link is off, in the registry. Returns whether it was removed.
	 */
	public synchronized boolean revoke(String id) throws IOException {
		// Checked before revoking, because afterwards the phone is no longer in the list.
		boolean wasPaired = registry().list().stream().anyMatch(dev -> dev.id.equals(id));
		try {
			// The registry's revoke returns non-null only when it removed a phone.
			return server != null ? server.revoke(id) : registry().revoke(id) != null;
		}
		finally {
			if (wasPaired) {
				phoneGone();
			}
		}
	}

	/**
	 * This PC's id, or {@code null} before the identity was loaded.
	 */
	public synchronized String desktopId() {
		return keys == null ? null : DeviceRegistry.idFor(keys.publicKey());
	}

	/**
	 * Not synchronized itself; every caller holds the monitor, so the registry is opened once. The
	 * keep time is read only here, when it opens.
	 */
	private DeviceRegistry registry() throws IOException {
		if (devices == null) {
			devices = DeviceRegistry.open(dataDir);
			devices.setKeepTime(keepTime);
		}
		
		return devices;
	}

	/**
	 * Told whenever the link's state changes.
	 */
	public interface Events {

		void changed();
	}
}
