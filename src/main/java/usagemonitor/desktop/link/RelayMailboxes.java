/*
 * Stores sealed copies on the relay in boxes keyed by hex id, each owned by the host that first
 * filled it. put() and putProven() both go through keep(), which checks size, ownership, the
 * host's box quotas and a per-box put rate. get() and getProven() return clones, limited by a
 * shared budget and a per-box one. Every public call except ttlMs() first runs sweep(), which
 * wipes expired copies and later forgets empty boxes; those calls also hold the instance monitor.
 */
package usagemonitor.desktop.link;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import usagemonitor.core.SteadyClock;
import usagemonitor.core.link.RelayBox;
import usagemonitor.core.noise.Primitives;

/**
 * Ящики для запечатанных копий на медиаторе: хост кладёт копию, её
 * забирают по id ящика. Публичный ящик ищут по mailboxId, приватный — по
 * ключу ответа.
 */
public final class RelayMailboxes {

    public static final long DEFAULT_TTL_MS = 15 * 60_000L;
    public static final long MAX_TTL_MS = 60 * 60_000L;
    /** Ящиков с копиями на одного хоста. */
    public static final int MAX_PER_HOST = 16;
    /**
     * Per-box put rate; a new box starts with the full budget, so its first put always passes.
     */
    public static final int PUTS_PER_MINUTE = 4;
    public static final int GETS_PER_MINUTE = 6;
    /**
     * Global budget across all boxes, spent by every get and getProven call, misses included.
     */
    public static final int GETS_PER_MINUTE_ALL = 600;
    /** Сколько пустой ящик остаётся за хозяином. */
    public static final long OWNER_KEEP_MS = 30L * 24 * 60 * 60_000L;
    /** Пустых ящиков на одного хоста; сверх этого забывается самый старый. */
    public static final int OWNED_PER_HOST = 64;

    /**
     * TOO_BIG also covers null, empty and misaligned copies; FULL covers both a box held by
     * someone else and a host at its quota.
     */
    public enum Put { KEPT, SLOW, FULL, TOO_BIG }

    public record Get( byte[] copy, boolean slow )
    {
        /**
         * EMPTY is returned for missing boxes, boxes of the wrong kind and expired copies alike,
         * so callers cannot tell them apart.
         */
        static final Get EMPTY = new Get( null, false );
        static final Get SLOWED = new Get( null, true );
    }

    /** Бюджет на единицу времени: не больше N действий за минуту. */
    static final class Bucket {
        final int perMinute;
        double tokens;
        long at;

        Bucket( int perMinute, long now )
        {
            this.perMinute = perMinute;
            tokens = perMinute;
            at = now;
        }

        /** Тратит одно действие; false, если бюджет исчерпан. */
        boolean take( long now )
        {
            // Refill is continuous: perMinute / 60000 tokens per elapsed millisecond, capped at
            // perMinute. Example with perMinute 4: an empty bucket after 15000 ms holds 15000 * 4
            // / 60000 = 1 token, enough for one take.
            tokens = Math.min( perMinute, tokens + (now - at) * perMinute / 60_000.0 );
            at = now;
            if (tokens < 1)
                return false;
            tokens--;
            return true;
        }
    }

    private static final class Box {
        final String host;
        /** non-null — приватный ящик, доступный только по ключу ответа. */
        final byte[] answerKey;
        byte[] copy;
        /**
         * Time of the last successful put; both the copy's TTL and the empty box's retention are
         * measured from it.
         */
        long keptAt;
        final Bucket puts, gets;

        Box( String host, byte[] answerKey, long now )
        {
            this.host = host;
            this.answerKey = answerKey;
            puts = new Bucket( PUTS_PER_MINUTE, now );
            gets = new Bucket( GETS_PER_MINUTE, now );
        }
    }

    private final Map<String, Box> boxes = new HashMap<>();

    private final long ttlMs;
    private final LongSupplier clock;
    private final Bucket allGets;
    /** Наибольший размер запечатанной копии. */
    volatile int maxSealed;
    /**
     * Request boxes sharing this clock, with getsPerMinuteAll as their shared ask budget.
     */
    final RelayRequests requests;

    public RelayMailboxes( long ttlMs, LongSupplier clock )
    {
        this( ttlMs, clock, RelayBox.MAX_SEALED );
    }

    RelayMailboxes( long ttlMs, LongSupplier clock, int maxSealed )
    {
        this( ttlMs, clock, maxSealed, GETS_PER_MINUTE_ALL );
    }

    public RelayMailboxes( long ttlMs, LongSupplier clock, int maxSealed, int getsPerMinuteAll )
    {
        this.maxSealed = maxSealed;
        this.requests     = new RelayRequests( clock,getsPerMinuteAll) ;
        // The range is inclusive: 60000 and MAX_TTL_MS are both accepted.
        if (ttlMs < 60_000 || ttlMs > MAX_TTL_MS)
            throw new IllegalArgumentException( "the time a copy is kept must be 1 to 60 minutes" );
        this.ttlMs = ttlMs;
        this.clock = SteadyClock.of( clock );
        this.allGets = new Bucket( getsPerMinuteAll, this.clock.getAsLong() );
    }

    /** Публичный ящик: id — сам mailbox. */
    public synchronized Put put( String host, byte[] mailbox, byte[] sealed )
    {
        // Here the caller's bytes are the id itself, while get() derives the id through
        // RelayBox.mailboxId.
        return keep( host, Primitives.toHex( mailbox ), null, sealed );
    }

    /** Приватный ящик: id выводится из ключа ответа, ключ хранится при ящике. */
    public synchronized Put putProven( String host, byte[] answerKey, byte[] sealed )
    {
        // The stored key is a clone, so later changes to the caller's array do not affect it.
        return keep( host, Primitives.toHex( RelayBox.provenId( answerKey ) ), answerKey.clone(), sealed );
    }

    private Put keep( String host, String id, byte[] answerKey, byte[] sealed )
    {
        /* размер копии кратен 512 байтам */
        if (sealed == null || sealed.length == 0 || sealed.length > maxSealed
                || sealed.length % RelayBox.BLOCK != 0)
            return Put.TOO_BIG;
        long now = clock.getAsLong();
        // Sweeping first lets expired copies and forgotten boxes free quota before it is counted
        // below.
        sweep( now );

        Box box = boxes.get( id );
        // Arrays.equals treats two nulls as equal, so a public box matches only public puts and a
        // private box only the same key.
        if (box != null && (!box.host.equals( host ) || !Arrays.equals( box.answerKey, answerKey )))
            /** Ящик занят другим хостом или другим ключом. */
            return Put.FULL;
        if (box == null)
        {
            // Only this host's boxes are counted: mine holds those with copies, sweepable the
            // empty ones, and oldest the empty box with the smallest keptAt.
            int mine = 0, sweepable = 0;
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            for ( var entry : boxes.entrySet() )
            {
                Box other = entry.getValue();
                if (!other.host.equals( host ))
                    continue;
                if (other.copy != null)
                    mine++;
                else
                {
                    sweepable++;
                    if (other.keptAt < oldestAt)
                    {
                        oldestAt = other.keptAt;
                        oldest = entry.getKey();
                    }
                }
            }
            if (mine >= MAX_PER_HOST)
                return Put.FULL;
            // Makes room by forgetting the oldest empty box, which releases the host's claim on
            // that id.
            if (sweepable >= OWNED_PER_HOST)
                boxes.remove( oldest );
            box = new Box( host, answerKey, now );
            boxes.put( id, box );
        }
        // Example: a fifth put to one box within the same instant finds the bucket empty and gets
        // SLOW, leaving the previous copy in place.
        if (!box.puts.take( now ))
            return Put.SLOW;
        box.copy = sealed.clone();
        // Refreshing keptAt restarts both the TTL and the OWNER_KEEP_MS period.
        box.keptAt = now;
        return Put.KEPT;
    }

    /**
     * Копия из публичного ящика. Приватные ящики этим путём не отдаются:
     * для них ответ такой же, как для отсутствующего ящика.
     */
    public synchronized Get get( byte[] mailbox )
    {
        long now = clock.getAsLong();
        sweep( now );
        // The shared budget is spent before the lookup, so requests for absent boxes still count
        // against it.
        if (!allGets.take( now ))
            return Get.SLOWED;
        Box box = boxes.get( Primitives.toHex( RelayBox.mailboxId( mailbox ) ) );
        if (box == null || box.answerKey != null)
            return Get.EMPTY;
        // The per-box budget is spent even when the box is empty.
        if (!box.gets.take( now ))
            return Get.SLOWED;
        return box.copy == null ? Get.EMPTY : new Get( box.copy.clone(), false );
    }

    /** Ключ ответа приватного ящика с копией; null, если такого нет. */
    public synchronized byte[] answerKey( byte[] boxId )
    {
        // This lookup spends no rate budget.
        sweep( clock.getAsLong() );
        Box box = boxes.get( Primitives.toHex( boxId ) );
        return box == null || box.answerKey == null || box.copy == null
                ? null
                : box.answerKey.clone();
    }

    /** Копия из приватного ящика по его id. */
    public synchronized Get getProven( byte[] boxId )
    {
        long now = clock.getAsLong();
        sweep( now );
        if (!allGets.take( now ))
            return Get.SLOWED;
        // The id is used as given, with no derivation as in get().
        Box box = boxes.get( Primitives.toHex( boxId ) );
        if (box == null || box.answerKey == null)
            return Get.EMPTY;
        if (!box.gets.take( now ))
            return Get.SLOWED;
        return box.copy == null ? Get.EMPTY : new Get( box.copy.clone(), false );
    }

    public synchronized int size()
    {
        sweep( clock.getAsLong() );
        int n = 0;
        for ( Box box : boxes.values() )
            if (box.copy != null)
                n++;
        return n;
    }

    public long ttlMs()
    {
        return ttlMs;
    }

    /**
     * Истёкшая копия стирается; пустой ящик забывается через OWNER_KEEP_MS.
     */
    private void sweep( long now )
    {
        for ( var it = boxes.values().iterator(); it.hasNext(); )
        {
            Box box = it.next();
            // The copy's bytes are zeroed before the reference is dropped.
            if (box.copy != null && now - box.keptAt >= ttlMs)
            { Arrays.fill( box.copy, (byte) 0 ); box.copy = null; }
            // Example with a 15-minute TTL: a copy put at 0 is wiped at 900000 ms, and the empty
            // box is removed once 30 days have passed since that put.
            if (box.copy == null && (now - box.keptAt) >= OWNER_KEEP_MS)
                it.remove();
        }
    }
}
