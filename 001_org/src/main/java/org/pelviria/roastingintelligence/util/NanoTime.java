package org.pelviria.roastingintelligence.util;

/**
 * A wall clock that runs on System.nanoTime, so it never jumps when the system time is changed.
 * It is anchored to System.currentTimeMillis when the class loads and on every sync(). Under a
 * time lapse (setTimeLapse, demonstrations) it runs faster from the moment the lapse is set; the
 * time a lapse gained is kept when it ends and across sync(), so the clock never goes back.
 */
public final class NanoTime {

    private static long _baseMillis;

    private static long _baseNanos;

    private static long _lapseStartNanos;

    private static int _lapseFactor = 1;

    private static long _gainedMillis;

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
     * From now on time passes factor times faster; 1 goes back to the normal speed.
     */
    public static synchronized void setTimeLapse(int factor) {
        long nanos = System.nanoTime();
        _gainedMillis = gainedMillis(nanos);
        _lapseStartNanos = nanos;
        _lapseFactor = factor;
    }

    /**
     * Milliseconds since the epoch: the anchor time plus the nanoseconds elapsed since the anchor,
     * plus the time that time lapses gained.
     */
    public static synchronized long currentTimeMillis() {
        long nanos = System.nanoTime();
        return _baseMillis + (nanos - _baseNanos) / 1000000L + gainedMillis(nanos);
    }

    /**
     * The time gained by former time lapses and by the current one up to the given nanoTime.
     */
    private static long gainedMillis(long nanos) {
        return _gainedMillis + (nanos - _lapseStartNanos) / 1000000L * (_lapseFactor - 1);
    }
}
