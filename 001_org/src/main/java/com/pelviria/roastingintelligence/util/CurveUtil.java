package com.pelviria.roastingintelligence.util;

import java.util.SortedMap;

/**
 * Helpers on curves, i.e. sorted maps from milliseconds to values.
 */
public final class CurveUtil {

    private CurveUtil() {
    }

    /**
     * Samples a step curve once per second from time zero: element i holds the last value at or
     * before i * 1000 ms, or 0 where the curve has no value yet. For example {0:50, 2500:60} with
     * length 4 gives [50, 50, 50, 60].
     */
    public static double[] expandCurveFromZero(SortedMap<Long, Double> curve, int length) {
        final double[] values = new double[length];
        for (int i = 0; i < length; i++) {
            final SortedMap<Long, Double> head = curve.headMap(i * 1000L + 1);
            final Double value = head.isEmpty() ? null : head.get(head.lastKey());
            values[i] = value != null ? value : 0d;
        }
        return values;
    }
}
