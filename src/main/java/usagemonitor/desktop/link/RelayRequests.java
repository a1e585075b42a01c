/*
 * Passes sealed requests to hosts through boxes that the hosts announce. A host calls take() with
 * its current box ids, which registers or refreshes them, returns and wipes any waiting request,
 * and drops the host's boxes left out. ask() stores one request in a registered box, replacing an
 * unread one. sweep() runs at the start of each public call and expires requests and boxes not
 * named recently; all public methods hold the instance monitor.
 */
package usagemonitor.desktop.link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import usagemonitor.core.SteadyClock;
import usagemonitor.core.link.RelayScripts;
import usagemonitor.core.noise.Primitives;

/**
 * Просьбы к хостам: хост называет свои ящики через take, в названный ящик
 * кладут запечатанную просьбу через ask, хост забирает её следующим take.
 */
public final class RelayRequests {

    public static final int ASKS_PER_MINUTE_ALL = 600;

    public enum Ask { KEPT, SLOW, CLOSED, TOO_BIG }

    public record Taken( byte[] boxId, byte[] sealed ) {}

    private static final class Box {
        final String host;
        final byte[] id;
        long namedAt;
        byte[] sealed;
        long keptAt;
        /**
         * Per-box ask rate, the same figure as the per-box get rate of the mailboxes.
         */
        final RelayMailboxes.Bucket asks;

        Box( String host, byte[] id, long now )
        {
            this.host = host;
            this.id = id.clone();
            this.namedAt = now;
            this.asks = new RelayMailboxes.Bucket( RelayMailboxes.GETS_PER_MINUTE, now );
        }

        void forget()
        {
            if (sealed != null)
            {
                // Request bytes are zeroed before release, on delivery, replacement and expiry
                // alike.
                Arrays.fill( sealed, (byte) 0 );
                sealed = null;
            }
        }
    }

    private final Map<String, Box> boxes = new HashMap<>();
    private final LongSupplier clock;
    private final RelayMailboxes.Bucket allAsks;

    public RelayRequests( LongSupplier clock )
    {
        this( clock, ASKS_PER_MINUTE_ALL );
    }

    public RelayRequests( LongSupplier clock, int allAsksPerMinute )
    {
        this.clock = SteadyClock.of( clock );
        this.allAsks = new RelayMailboxes.Bucket( allAsksPerMinute, this.clock.getAsLong() );
    }

    /** Кладёт просьбу (ровно 256 байт) в ящик, названный хостом. */
    public synchronized Ask ask( byte[] mailboxId, byte[] sealed )
    {
        if (sealed == null || sealed.length != RelayScripts.REQUEST_SEALED)
            return Ask.TOO_BIG;
        long now = clock.getAsLong();
        sweep( now );

        // The global budget is spent before the lookup, so asks to unknown boxes still count.
        if (!allAsks.take( now ))
            return Ask.SLOW;
        // The caller supplies the mailbox id and the box id is derived from it, whereas take()
        // receives box ids directly.
        Box box = boxes.get( Primitives.toHex( RelayScripts.requestBoxId(mailboxId) ) );
        // хост этот ящик не называл
        if (box == null)
            return Ask.CLOSED;
        if (!box.asks.take( now ))
            return Ask.SLOW;
        // A new request wipes and replaces an unread one; keptAt restarts its lifetime.
        box.forget();
        box.sealed = sealed.clone();
        box.keptAt = now;
        return Ask.KEPT;
    }

    /**
     * Хост называет свои ящики (не больше 8) и забирает просьбы из них.
     * Ящики хоста, не названные в этот раз, забываются; ящики других хостов
     * не трогаются.
     */
    public synchronized List<Taken> take( String host, List<byte[]> boxIds )
    {
        if (boxIds.size() > RelayScripts.MAX_TAKE)
            throw new IllegalArgumentException( "at most 8 boxes" );
        long now = clock.getAsLong();
        sweep( now );

        Set<String> named = new HashSet<>();
        List<Taken> taken = new ArrayList<>();
        for ( byte[] boxId : boxIds )
        {
            String key = Primitives.toHex( boxId );
            Box box = boxes.get( key );
            // An id already held by another host is skipped: it is neither claimed nor emptied for
            // this caller.
            if (box != null && !box.host.equals( host ))
                continue;
            named.add( key );
            // A new id creates an empty box; only after this can ask() place a request in it.
            if (box == null)
                boxes.put( key, new Box( host, boxId, now ) );
            else
            {
                // Naming the box again keeps it alive for another REQUEST_TTL_MS.
                box.namedAt = now;
                if (box.sealed != null)
                {
                    taken.add( new Taken( box.id.clone(), box.sealed.clone() ) );
                    box.forget();
                }
            }
        }
        // Boxes created above are in named, so only this host's ids left out of the call are
        // dropped; an empty list drops all of them.
        for ( var it = boxes.entrySet().iterator(); it.hasNext(); )
        {
            var entry = it.next();
            if (entry.getValue().host.equals( host ) && !named.contains( entry.getKey() ))
            {
                entry.getValue().forget();
                it.remove();
            }
        }
        return taken;
    }

    public synchronized int open()
    {
        sweep( clock.getAsLong() );
        // Counts every registered box across all hosts, with or without a request.
        return boxes.size();
    }

    /**
     * Просьба живёт две минуты; ящик, не названный заново за две минуты,
     * забывается.
     */
    private void sweep( long now )
    {
        for ( var it = boxes.values().iterator(); it.hasNext(); )
        {
            Box box = it.next();
            if (box.sealed != null && now - box.keptAt >= RelayScripts.REQUEST_TTL_MS)
                box.forget();
            // namedAt is refreshed only by take(), so a host must call it again within
            // REQUEST_TTL_MS to keep its boxes.
            if (now - box.namedAt >= RelayScripts.REQUEST_TTL_MS)
            {
                box.forget();
                it.remove();
            }
        }
    }
}
