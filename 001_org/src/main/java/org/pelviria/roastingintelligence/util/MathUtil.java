package org.pelviria.roastingintelligence.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Rounding and distribution helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Rounds to a whole number, ties to the even neighbour: 2.5 gives 2, 3.5 gives 4.
     */
    public static double roundHalfToEven(double value) {
        return roundHalfToEven(value, 0);
    }

    /**
     * Rounds to the given number of decimals, ties to the even digit. NaN and infinite values are
     * returned unchanged.
     */
    public static double roundHalfToEven(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Rounds down to a multiple of step, e.g. 12345 with step 1000 gives 12000.
     */
    public static long floorLong(long value, long step) {
        return Math.floorDiv(value, step) * step;
    }

    /**
     * Splits total into shares by the given fractions (1 is the whole total), at the scale of
     * total. The rounded shares add up to total times the sum of the fractions (rounded likewise):
     * units lost to rounding go to the shares with the largest remainders. For example 1.000 split
     * by three thirds gives 0.334, 0.333, 0.333.
     */
    public static List<BigDecimal> distribute(BigDecimal total, BigDecimal... fractions) {
        return distribute(total, Arrays.asList(fractions));
    }

    /**
     * See {@link #distribute(BigDecimal, BigDecimal...)}; the shares come in the iteration order of
     * the fractions.
     */
    public static List<BigDecimal> distribute(BigDecimal total, Collection<BigDecimal> fractions) {
        final int scale = Math.max(total.scale(), 0);
        final BigDecimal unit = BigDecimal.ONE.movePointLeft(scale);
        final List<BigDecimal> shares = new ArrayList<BigDecimal>(fractions.size());
        final List<BigDecimal> remainders = new ArrayList<BigDecimal>(fractions.size());
        BigDecimal sumOfFractions = BigDecimal.ZERO;
        BigDecimal sumOfShares = BigDecimal.ZERO;
        for (BigDecimal fraction : fractions) {
            final BigDecimal exact = total.multiply(fraction, MathContext.DECIMAL128);
            final BigDecimal share = exact.setScale(scale, RoundingMode.DOWN);
            shares.add(share);
            remainders.add(exact.subtract(share).abs());
            sumOfFractions = sumOfFractions.add(fraction);
            sumOfShares = sumOfShares.add(share);
        }
        final BigDecimal target = total.multiply(sumOfFractions).setScale(scale, RoundingMode.HALF_EVEN);
        // The shares were truncated toward zero, so the difference has the sign of the target.
        BigDecimal missing = target.subtract(sumOfShares);
        final BigDecimal step = missing.signum() < 0 ? unit.negate() : unit;
        while (missing.signum() != 0 && !shares.isEmpty()) {
            int largest = 0;
            for (int i = 1; i < remainders.size(); i++) {
                if (remainders.get(i).compareTo(remainders.get(largest)) > 0) {
                    largest = i;
                }
            }
            shares.set(largest, shares.get(largest).add(step));
            remainders.set(largest, remainders.get(largest).subtract(unit));
            missing = missing.subtract(step);
        }
        return shares;
    }
}
