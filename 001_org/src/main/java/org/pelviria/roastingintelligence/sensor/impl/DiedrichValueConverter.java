/*
 * Converts a raw ratiometric reading using a divisor supplied at construction, and rounds the
 * result to a whole number.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class DiedrichValueConverter implements SensorValueConverter {

    private final double _magicNumber;

    public DiedrichValueConverter(double magicNumber) {

        _magicNumber = magicNumber;
    }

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
        // Subtract 196, then divide, so 296 with divisor 2 gives 50; inputs under 196 go negative,
        // and a zero divisor yields infinity or NaN rather than an exception.
        double result = (inputValue - 196) / _magicNumber;
        result = MathUtil.roundHalfToEven(result, 0);
        return result;
    }
}
