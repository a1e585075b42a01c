package usagemonitor.core;

import java.util.function.LongSupplier;

/**
 * A millisecond wall clock that never goes back.
 *
 * <p>Each read compares how far a monotonic nanosecond counter advanced with how far the wall
 * clock advanced. When the wall clock fell behind by more than {@link #STEP_MS}, that step is added
 * to an offset kept from then on; smaller steps back are held by never returning less than the last
 * value given out.
 */
public final class SteadyClock implements LongSupplier {

    /** A wall clock falling behind the counter by more than this between two reads is a step back
     * that is made up for from then on. */
    static final long STEP_MS = 10_000;

    /** The wall clock, in epoch milliseconds. */
    private final LongSupplier wall;

    /** A monotonic nanosecond counter (no defined zero). */
    private final LongSupplier ticks;

    /** Both readings as taken at the last read. */
    private long wallAt;
    private long ticksAt;

    /** The total of the steps back made up for so far. */
    private long back;

    /** The last value given out. */
    private long last;

    public SteadyClock(LongSupplier wall, LongSupplier ticks) {
        this.wall = wall;
        this.ticks = ticks;
        this.ticksAt = ticks.getAsLong();
        this.wallAt = wall.getAsLong();
        // The first value given out is the first wall reading, with no offset yet.
        this.last = wallAt;
    }

    /** {@code supplier} as-is when it already is a steady clock; otherwise wrapped in one. */
    public static SteadyClock of(LongSupplier supplier) {
        // Reusing an existing clock shares its offset and last value rather than starting them
        // again.
        return supplier instanceof SteadyClock clock ? clock : new SteadyClock(supplier, System::nanoTime);
    }

    /** A fresh clock on the system time. */
    public static SteadyClock system(){
        return of(System::currentTimeMillis);
    }
    @Override
    public synchronized long getAsLong() {
        long ticksNow = ticks.getAsLong();
        long wallNow = wall.getAsLong();
        // How far the wall clock fell behind the counter since the last read.
        long under = (ticksNow - ticksAt)/1_000_000 - (wallNow - wallAt);
        if (under > STEP_MS) back += under;
        // Both readings are renewed on every read, so each comparison covers only the time since
        // the previous read.
        wallAt = wallNow;
        ticksAt = ticksNow;

        // A step back of STEP_MS or less is held here: the time stands still until the wall clock
        // catches up.
        last = Math.max(last, wallNow + back);
        return last;
    }
}
