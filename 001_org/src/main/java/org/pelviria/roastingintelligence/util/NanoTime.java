package org.pelviria.roastingintelligence.util;

/**
 * A wall clock that runs on System.nanoTime, so it never jumps when the system time is changed.
 * It is anchored to System.currentTimeMillis when the class loads and on every sync(). Under a
 * time lapse (setTimeLapse, demonstrations) it runs faster from the moment the lapse is set.
 */
public final class NanoTime {

    private static long _baseMillis;

    private static long _baseNanos;

    private static long _lapseStart;

    private static int _lapseFactor = 1;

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
     * From now on time passes factor times faster; 1 goes back to the plain clock.
     */
    public static synchronized void setTimeLapse(int factor) {
        _lapseStart = anchoredTimeMillis();
        _lapseFactor = factor;
    }

    /**
     * Milliseconds since the epoch: the anchor time plus the nanoseconds elapsed since the anchor,
     * those since the start of a time lapse multiplied by its factor.
     */
    public static synchronized long currentTimeMillis() {
        return _lapseStart + (anchoredTimeMillis() - _lapseStart) * _lapseFactor;
    }

    /**
     * The anchor time plus the time elapsed since the anchor, without the time lapse.
     */
    private static long anchoredTimeMillis() {
        return _baseMillis + (System.nanoTime() - _baseNanos) / 1000000L;
    }
}
