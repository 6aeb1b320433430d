package org.pelviria.roastingintelligence.util;

import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Returns the current time (NanoTime) with the given number of trailing millisecond digits set
     * to zero; 3 truncates to the full second.
     */
    public static Date newDateTruncated(long digits) {
        long step = 1;
        for (long i = 0; i < digits; i++) {
            step *= 10;
        }
        return new Date(MathUtil.floorLong(NanoTime.currentTimeMillis(), step));
    }
}
