/*
 * Expresses a raw ratiometric reading as a whole-number percentage of 950.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class DiedrichVoltageValueConverter implements SensorValueConverter {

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
        // For example 475 gives 50 and 950 gives 100; larger readings exceed 100 because nothing
        // clamps them.
        double percentage = (inputValue / 950) * 100;
        percentage = MathUtil.roundHalfToEven(percentage, 0);
        return percentage;
    }
}
