/*
 * Turns a ratiometric reading into a value centred on zero, and uses a change trigger of 1 instead
 * of the default 5.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class Phidget1136ValueConverter implements SensorValueConverter {

    public Phidget1136ValueConverter() {
    }

    @Override
    public boolean isRatiometric() {
        return true;
    }

    @Override
    public int getChangeTrigger() {
        return 1;
    }

    @Override
    public double convertValue(double inputValue) {
        // Scale by 5, then offset: 500 gives 0, 600 gives 500 and 400 gives -500.
        double result = 5 * inputValue;
        result = result - 2500;
        result = MathUtil.roundHalfToEven(result, 0);
        return result;
    }
}
