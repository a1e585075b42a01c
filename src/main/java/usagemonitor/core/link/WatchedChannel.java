/*
 * Wraps a blocking stream pair so that any read waiting longer than a set timeout causes the whole
 * channel to be closed. Each read through the wrapped input stamps its start time in
 * `readingSince` and clears it when it returns. A daemon watchdog, started lazily by the first
 * positive `setReadTimeout`, polls that stamp and calls `close`, which shuts the underlying
 * transport and so unblocks the stuck read.
 */
package usagemonitor.core.link;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes blocking transport reads time out by closing their transport.
 *
 * A watchdog thread checks how long the current read has been waiting and
 * closes the channel once that exceeds the read timeout.
 */
final class WatchedChannel implements Channel {

    /** The longest the watchdog sleeps between checks. */
    static final long MAX_CHECK_MS = 1_000;

    private final InputStream in;
    private final OutputStream out;
    private final Closeable closer;

    private volatile int timeoutMs;
    /**
     * Holds zero while no read is in progress; otherwise it holds the `System.nanoTime` value at
     * which the read began.
     */
    private volatile long readingSince;
    private volatile boolean closed;
    private Thread watchdog;

    WatchedChannel(InputStream in, OutputStream out, Closeable closer) {
        this.in = new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                begin();
                try {
                    return super.read();
                } finally {
                    readingSince = 0;
                }
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                begin();
                try {
                    return super.read(buffer, offset, length);
                } finally {
                    readingSince = 0;
                }
            }
        };
        this.out = out;
        this.closer = closer;
    }

    private void begin() throws IOException {
        if (closed) {
            throw new IOException("channel closed");
        }
        // Clamping to at least 1 keeps a running read from being recorded as 0, the idle marker.
        readingSince = Math.max(1, System.nanoTime());
    }

    @Override
    public InputStream in() {
        return in;
    }

    @Override
    public OutputStream out() {
        return out;
    }

    @Override
    public synchronized void setReadTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("negative timeout");
        }
        timeoutMs = timeout;
        // Only one watchdog is ever created; setting the timeout back to 0 leaves it running, but
        // it then skips the check.
        if (timeout > 0 && watchdog == null && !closed) {
            watchdog = new Thread(this::watch, "stintmon-read-watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    private void watch() {
        while (!closed) {
            int timeout = timeoutMs;
            try {
                // Checks four times per timeout, bounded between 10 and 1,000 ms; for example,
                // 2,000 ms gives 500 ms, and 20 ms gives 10 ms.
                Thread.sleep(Math.max(10, Math.min(MAX_CHECK_MS, timeout <= 0 ? MAX_CHECK_MS : timeout / 4)));
            } catch (InterruptedException e) {
                return;
            }
            long started = readingSince;
            if (timeout > 0 && started != 0
                    && (System.nanoTime() - started) / 1_000_000 >= timeout) {
                try {
                    close();
                } catch (IOException ignored) {
                }
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        Thread dog;
        // The flag is set under the lock so that concurrent callers close only once, while the
        // transport itself is closed outside the lock.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            dog = watchdog;
        }
        // When the watchdog itself is closing the channel, it returns on its own, so it is not
        // interrupted.
        if (dog != null && dog != Thread.currentThread()) {
            dog.interrupt();
        }
        closer.close();
    }
}
