package org.pelviria.roastingintelligence.util;

/**
 * Passes values through unchanged in both directions.
 */
public class IdentityValueConverter implements ValueConverter {

    @Override
    public double convertValueToPercent(double value) {
        return value;
    }

    @Override
    public double convertPercentToValue(double percent) {
        return percent;
    }
}
