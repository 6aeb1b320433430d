package org.pelviria.roastingintelligence.util;

/**
 * A wall clock that runs on System.nanoTime, so it never jumps when the system time is changed.
 * It is anchored to System.currentTimeMillis when the class loads and on every sync().
 */
public final class NanoTime {

    private static long _baseMillis;

    private static long _baseNanos;

    static {
        sync();
    }

    private NanoTime() {
    }

    /**
     * Re-anchors the clock to the current system time.
     */
    public static synchronized void sync() {
        _baseNanos = System.nanoTime();
        _baseMillis = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the epoch: the anchor time plus the nanoseconds elapsed since the anchor.
     */
    public static synchronized long currentTimeMillis() {
        return _baseMillis + (System.nanoTime() - _baseNanos) / 1000000L;
    }
}
