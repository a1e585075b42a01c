package usagemonitor.core.link;

/// The project's own hosted mailbox relay. Its address is deployment configuration, the Java
/// system property `stintmon.ourRelay` (`host:port`); without it there is none, and the route
/// through our relay cannot be switched on.
public final class OurRelay
{
	public static final String PROPERTY = "stintmon.ourRelay";

	private OurRelay() {}

	/// Our relay as a plain `host:port`, or null when none is set or the setting is not one.
	public static String address()
	{
		String set = System.getProperty(PROPERTY);
		if (set == null) {
			return null;
		}
		set = set.strip();
		boolean plain = PairingLink.isAddress(set) && !RelayProtocol.isRelay(set)
				&& !RelayBox.isBox(set) && !PairingLink.isBluetooth(set);
		return plain ? set : null;
	}

	/// Whether this address names our relay.
	public static boolean is(String address)
	{
		String ours = address();
		return ours != null && address != null && ours.equalsIgnoreCase(address.strip());
	}
}
