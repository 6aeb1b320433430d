/*
 * Reports a ratiometric reading divided by ten and rounded to a whole number.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class PercentageValueConverter implements SensorValueConverter {

    @Override
    public boolean isRatiometric() {
        return true;
    }

    @Override
    public int getChangeTrigger() {
        return 5;
    }

    @Override
    public double convertValue(double inputValue) {
        // For example 730 gives 73; the result is unclamped, so 1200 gives 120.
        return MathUtil.roundHalfToEven(inputValue / 10, 0);
    }
}
