package org.pelviria.roastingintelligence.util;

/**
 * percent = (raw - offset) / factor, and raw = percent * factor + offset.
 */
public class LinearValueConverter implements ValueConverter {

    private final double offset;

    private final double factor;

    public LinearValueConverter(double offset, double factor) {
        this.offset = offset;
        this.factor = factor;
    }

    /**
     * Maps the raw range minValue..maxValue linearly onto minPercent..maxPercent. For example
     * 0..4500 onto 0..100 reads a raw 2250 as 50 percent.
     */
    public LinearValueConverter(double minValue, double maxValue, double minPercent, double maxPercent) {
        this.factor = (maxValue - minValue) / (maxPercent - minPercent);
        this.offset = minValue - minPercent * this.factor;
    }

    @Override
    public double convertValueToPercent(double value) {
        return (value - offset) / factor;
    }

    @Override
    public double convertPercentToValue(double percent) {
        return percent * factor + offset;
    }
}
