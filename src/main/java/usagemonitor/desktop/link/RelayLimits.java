/*
 * Counts open connections and per-minute requests for each client address so the relay can refuse
 * them over its caps. Addresses are grouped by key(), each with an Entry holding a connection
 * count and a token bucket. open() and closed() are meant to be called in pairs, and take() spends
 * one request. The map is access-ordered, so at ADDRESSES_KEPT forgetIdle() drops the least
 * recently used idle entries first.
 */
package usagemonitor.desktop.link;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import usagemonitor.core.SteadyClock;

/**
 * Потолки медиатора: число соединений всего и с одного адреса, плюс ведро
 * запросов в минуту на адрес.
 */
public final class RelayLimits {

    /**
     * Soft cap: entries with open connections are never dropped, so the map can grow past it.
     */
    public static final int ADDRESSES_KEPT = 100_000;

    public record Config(
            int maxConnections, int perAddressConnections, int perAddressPerMinute, int allPerMinute
    ) {
        public static final Config DEFAULT = new Config(64, 16, 120, 600);
        /**
         * Per-address limits equal the totals, so only the shared caps bind.
         */
        public static final Config SHARED_ONLY = new Config(64, 64, 600, 600);
    }

    final Config config;
    private final LongSupplier clock;
    /**
     * Access order: every get and put moves the entry to the end, so iteration starts at the least
     * recently used address.
     */
    private final Map<String, Entry> byAddress = new LinkedHashMap<>(16, 0.75f, true);
    private int connections;

    public RelayLimits(Config config, LongSupplier clock)
    {
        this.config = config;
        this.clock = SteadyClock.of(clock);
    }

    /** IPv6 учитывается по префиксу /64, IPv4 — целым адресом. */
    static String key( InetAddress address )
    {
        byte[] raw = address.getAddress();
        // Example: all IPv6 addresses sharing their first 8 bytes map to one key, and the "6:"
        // prefix keeps IPv6 keys apart from IPv4 ones.
        return address instanceof Inet6Address
                ? "6:" + Arrays.toString( Arrays.copyOf( raw, 8 ) )
                : Arrays.toString( raw );
    }

    private Entry entry( InetAddress address )
    {
        String key = key( address );
        Entry entry = byAddress.get( key );
        if (entry == null)
        {
            if ( byAddress.size() >= ADDRESSES_KEPT )
                forgetIdle();
            // A new or forgotten address starts with a full request budget.
            entry = new Entry( config.perAddressPerMinute(), clock.getAsLong() );
            byAddress.put( key, entry );
        }
        return entry;
    }

    /**
     * Когда адресов слишком много, забывает те, у которых нет открытых
     * соединений, начиная с давно не использованных.
     */
    private void forgetIdle()
    {
        if ( byAddress.size() < ADDRESSES_KEPT )
            return;
        // Removal stops as soon as the size drops below the cap; if every entry has connections,
        // nothing is removed.
        for ( var it = byAddress.values().iterator(); it.hasNext() && byAddress.size() >= ADDRESSES_KEPT; )
            if ( it.next().connections == 0 )
                it.remove();
    }

    /** false — достигнут общий потолок соединений или потолок для этого
     *  адреса. */
    public synchronized boolean open( InetAddress address )
    {
        // Checked before entry(), so a refusal here adds no tracked address.
        if (connections >= config.maxConnections())
            return false;
        Entry entry = entry( address );
        if (entry.connections >= config.perAddressConnections())
            return false;
        entry.connections++;
        connections++;
        return true;
    }

    public synchronized void closed( InetAddress address )
    {
        // With no entry or a zero count this does nothing, so an extra closed() cannot drive the
        // totals negative.
        Entry entry = byAddress.get( key( address ) );
        if (entry != null && entry.connections > 0)
        {
            entry.connections--;
            connections--;
        }
    }

    /** false — адрес исчерпал бюджет запросов на минуту. */
    public synchronized boolean take( InetAddress address )
    {
        // The lookup creates the entry if needed and refreshes its place in access order.
        return entry( address ).rate.take( clock.getAsLong() );
    }

    synchronized int connections()
    {
        return connections;
    }

    synchronized int tracked()
    {
        return byAddress.size();
    }

    private static final class Entry {
        final RelayMailboxes.Bucket rate;
        int connections;

        Entry( int perMinute, long at )
        {
            rate = new RelayMailboxes.Bucket( perMinute, at );
        }
    }
}
