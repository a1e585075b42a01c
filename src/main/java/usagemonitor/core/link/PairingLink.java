package usagemonitor.core.link;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// Pairing link shown as a QR code.
///
/// It names:
/// - where to find the computer.
/// - the desktop key the phone must trust.
/// - a one-time secret and an expiry.
public final class PairingLink
{
	public static final String PREFIX = "stintmon://pair?";

	public static final int MAX_ADDRESSES = 4;
	/// Link length without the address text: v=1&k=<43>&s=<22>&a=&x=<up to 12 digits>.
	public static final int FIXED_URI_LENGTH = PREFIX.length() + "v=1&k=".length() + 43 + "&s=".length() + 22
			+ "&a=".length() + "&x=".length() + 12;
	/**
	 * 213 minus the 108 fixed characters leaves 105 for the comma-joined addresses, which is
	 * exactly the room fitAll fills.
	 */
	public static final int MAX_URI_LENGTH = 213;

	/// Raw bytes; Base64URL-encoded in the link.
	public final byte[] desktopKey;
	
	public final byte[] secret;
	
	public final List<String> addresses;
	
	public final long expiresAtSeconds;

	public PairingLink(byte[] desktopKey, byte[] secret, List<String> addresses, long expiresAtSeconds)
	{
		if (desktopKey == null || desktopKey.length != 32) {
			throw new IllegalArgumentException("desktop key must be 32 bytes");
		}
		if (secret == null || secret.length != 16) {
			throw new IllegalArgumentException("secret must be 16 bytes");
		}
		if (addresses.isEmpty() || addresses.size() > MAX_ADDRESSES) {
			throw new IllegalArgumentException("1-4 addresses");
		}
		
		// Entries are checked one by one; duplicates and total length are not checked here.
		for (String address : addresses) {
			checkAddress(address);
		}
		if (expiresAtSeconds <= 0) {
			throw new IllegalArgumentException("expiry required");
		}
		this.desktopKey = desktopKey.clone();
		this.secret = secret.clone();
		this.addresses = List.copyOf(addresses);
		this.expiresAtSeconds = expiresAtSeconds;
	}

	/**
	 * Unpadded Base64URL makes the 32-byte key 43 characters and the 16-byte secret 22, as
	 * FIXED_URI_LENGTH assumes.
	 */
	public String toUri()
	{
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		return PREFIX + "v=1&k=" + base64.encodeToString(desktopKey) + "&s=" + base64.encodeToString(secret)
				+ "&a=" + String.join(",", addresses) + "&x=" + expiresAtSeconds;
	}

	public boolean expired(long nowMillis)
	{
		// Milliseconds truncate to seconds: with an expiry of 100, 99_999 ms is still valid and
		// 100_000 ms is expired.
		return nowMillis / 1000 >= expiresAtSeconds;
	}

	/// All five fields must be present once. Unknown names and duplicates are rejected.
	public static PairingLink parse(String text)
	{
		if (text == null) {
			throw new IllegalArgumentException("not a pairing link");
		}
		String link = text.strip();
		if (!link.startsWith(PREFIX) || link.length() > 1000) {
			throw new IllegalArgumentException("not a pairing link");
		}
		
		Map<String, String> parts = new HashMap<>();
		// The -1 limit keeps empty pieces, so a trailing '&' gives an empty part that is rejected.
		for (String part : link.substring(PREFIX.length()).split("&", -1)) {
			int equals = part.indexOf('=');
			if (equals <= 0) {
				throw new IllegalArgumentException("pairing link is damaged");
			}
			String name = part.substring(0, equals);
			// put returns the earlier value, so a repeated name is caught in the same step.
			if (!List.of("v", "k", "s", "a", "x").contains(name) || parts.put(name, part.substring(equals + 1)) != null) {
				throw new IllegalArgumentException("pairing link is damaged");
			}
		}
		
		// Only five names are allowed and none may repeat, so five entries means every field is
		// present.
		if (parts.size() != 5) {
			throw new IllegalArgumentException("pairing link is incomplete");
		}
		
		/// Only version 1 is understood.
		if (!"1".equals(parts.get("v"))) {
			throw new IllegalArgumentException("this pairing link needs a newer app");
		}
		
		try {
			Base64.Decoder base64 = Base64.getUrlDecoder();
			String key = parts.get("k");
			String secret = parts.get("s");
			// The URL decoder also accepts padding; refusing '=' keeps one unpadded spelling.
			// Wrong byte lengths fail in the constructor.
			if (key.contains("=") || secret.contains("=")) {
				throw new IllegalArgumentException("pairing link is damaged");
			}
			
			List<String> addresses = new ArrayList<>(List.of(parts.get("a").split(",", -1)));
			/// Expiry is 1 to 12 digits with no leading zero.
			String expiry = parts.get("x");
			// Twelve digits at most keeps parseLong from overflowing and matches the 12 digits
			// FIXED_URI_LENGTH reserves.
			if (!expiry.matches("[1-9][0-9]{0,11}")) {
				throw new IllegalArgumentException("pairing link is damaged");
			}
			return new PairingLink(base64.decode(key), base64.decode(secret), addresses, Long.parseLong(expiry));
		}
		catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("pairing link is damaged");
		}
	}

	/// Address entries for a Bluetooth device start with this prefix.
	public static final String BLUETOOTH_PREFIX = "bt/";

	/// Bluetooth entries need an uppercase MAC address.
	public static boolean isBluetooth(String address)
	{
		// Six colon-separated pairs of uppercase hex, as in "bt/AA:BB:CC:DD:EE:FF"; lowercase is
		// refused.
		return address != null && address.startsWith(BLUETOOTH_PREFIX)
				&& address.substring(BLUETOOTH_PREFIX.length())
						.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}");
	}

	public static String bluetoothDevice(String address)
	{
		if (!isBluetooth(address)) {
			throw new IllegalArgumentException("not a Bluetooth entry");
		}
		return address.substring(BLUETOOTH_PREFIX.length());
	}

	/// Turns a device MAC address into an address entry.
	public static String bluetoothAddress(String device)
	{
		String address = BLUETOOTH_PREFIX + device;
		if (!isBluetooth(address)) {
			throw new IllegalArgumentException("not a Bluetooth address");
		}
		return address;
	}

	public static boolean isAddress(String address)
	{
		// NullPointerException is caught too, so a null address gives false.
		try {
			checkAddress(address);
			return true;
		}
		catch (IllegalArgumentException | NullPointerException ex) {
			return false;
		}
	}

	public static byte[] encodeAddresses(List<String> addresses)
	{
		checkAddressList(addresses);
		return String.join("\n", addresses).getBytes(StandardCharsets.UTF_8);
	}

	public static List<String> decodeAddresses(byte[] texts)
	{
		if (texts.length == 0 || texts.length > MAX_URI_LENGTH) {
			throw new IllegalArgumentException("bad address list");
		}
		
		String joined;
		
		try {
			/// Malformed UTF-8 is rejected.
			joined = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(texts)).toString();
		}
		catch (CharacterCodingException ex) {
			throw new IllegalArgumentException("bad address list");
		}
		
		// The -1 limit keeps empty entries, so a trailing newline gives "" and fails the check.
		List<String> addresses = List.of(joined.split("\n", -1));
		checkAddressList(addresses);
		return addresses;
	}

	private static void checkAddressList(List<String> addresses)
	{
		if (addresses.isEmpty() || addresses.size() > MAX_ADDRESSES
				|| addresses.stream().distinct().count() != addresses.size()) {
			throw new IllegalArgumentException("1 to 4 different addresses");
		}
		
		/// Length counts one newline between entries.
		int length = addresses.size() - 1;
		for (String address : addresses) {
			if (!isAddress(address) || address.indexOf('\n') >= 0) {
				throw new IllegalArgumentException("bad address");
			}
			length += address.length();
		}
		
		// This bound is the whole MAX_URI_LENGTH, not the 105 characters a link leaves for
		// addresses.
		if (length > MAX_URI_LENGTH) {
			throw new IllegalArgumentException("too long");
		}
	}

	/// The preferred entry claims its room first and is placed after the others.
	public static List<String> fit(List<String> addresses, String preferredOrNull)
	{
		return fitAll(addresses, preferredOrNull == null ? List.of() : List.of(preferredOrNull));
	}

	/// Preferred entries that do not fit are skipped; the other addresses are kept in order until
	/// the first one that does not fit. At most four entries are returned.
	public static List<String> fitAll(List<String> addresses, List<String> preferredInOrder)
	{
		int remaining = MAX_URI_LENGTH - FIXED_URI_LENGTH;
		List<String> first = new ArrayList<>();
		int length = 0;
		for (String address : preferredInOrder) {
			// A comma is counted before every preferred entry but the first.
			int cost = address.length() + (first.isEmpty() ? 0 : 1);
			if (first.size() < MAX_ADDRESSES && length + cost <= remaining) {
				first.add(address);
				length += cost;
			}
		}
		
		List<String> result = new ArrayList<>();
		for (String address : addresses) {
			int cost = address.length() + (length > 0 ? 1 : 0);
			// Unlike preferred entries, the first misfit ends the list. Take a 30-character
			// preferred entry, then two 40-character ones: 30 + 41 = 71 fits, but 71 + 41 = 112
			// passes 105. The result is the first 40-character entry, then the preferred one.
			if (result.size() + first.size() >= MAX_ADDRESSES || length + cost > remaining) {
				break;
			}
			result.add(address);
			length += cost;
		}
		result.addAll(first);
		return result;
	}

	/// Accepts a Bluetooth entry or host:port, optionally behind a relay or mailbox prefix.
	static void checkAddress(String address)
	{
		if (isBluetooth(address)) {
			return;
		}
		
		String hostPort = bare(address);
		// The last colon splits off the port, so "[::1]:80" keeps its inner colons.
		int separator = hostPort.lastIndexOf(':');
		if (separator <= 0) {
			throw new IllegalArgumentException("bad address");
		}
		
		/// split host from port.
		String host = hostPort.substring(0, separator);
		String port = hostPort.substring(separator + 1);
		// 1 to 65535 without a leading zero; five digits at most keeps parseInt from overflowing.
		if (!port.matches("[1-9][0-9]{0,4}") || Integer.parseInt(port) > 65535) {
			throw new IllegalArgumentException("bad address");
		}
		
		boolean valid;
		
		if (host.startsWith("[")) /// Bracketed IPv6 literal.
		{
			// A length over 2 refuses "[]"; the inside is only checked for hex digits, colons and
			// dots.
			valid = host.endsWith("]") && host.length() > 2
					&& host.substring(1, host.length() - 1).matches("[0-9A-Fa-f:.]+");
		}
		else {
			// 253 is the longest DNS name; the first and last characters must be letters or
			// digits.
			valid = host.length() <= 253 && host.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");
		}
		
		if (!valid) {
			throw new IllegalArgumentException("bad address");
		}
	}

	/// The returned host never includes brackets or a port.
	public static String host(String address)
	{
		String host = bare(address);
		host = host.substring(0, host.lastIndexOf(':'));
		return host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
	}

	public static int port(String address)
	{
		// Only text after the last colon is read, so prefixed and bracketed forms need no
		// stripping.
		return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
	}

	/// Strips a relay or mailbox prefix, leaving host and port.
	private static String bare(String address)
	{
		return RelayProtocol.isRelay(address) ? address.substring("r/".length())
				: RelayBox.isBox(address) ? address.substring(RelayBox.ADDRESS_PREFIX.length()) : address;
	}

	/// Leaves out the key and the secret.
	@Override
	public String toString()
	{
		return "PairingLink[" + addresses + ", expires " + expiresAtSeconds + "]";
	}
}
