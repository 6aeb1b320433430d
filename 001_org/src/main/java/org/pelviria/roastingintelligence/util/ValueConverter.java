package org.pelviria.roastingintelligence.util;

/**
 * Converts between a raw device value and a percentage.
 */
public interface ValueConverter {

    double convertValueToPercent(double value);

    double convertPercentToValue(double percent);
}
