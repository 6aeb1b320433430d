/*
 * Converts a ratiometric reading to pascals and then to a percentage of a configurable min..max
 * span, which defaults to 0..50000.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class Phidget1138ValueConverter implements SensorValueConverter {

    private final double _min;
    private final double _max;

    public Phidget1138ValueConverter() {
        this(0, 50000);
    }

    public Phidget1138ValueConverter(double min, double max) {
        _min = min;
        _max = max;
    }

    @Override
    public boolean isRatiometric() {
        return true;
    }

    @Override
    public int getChangeTrigger() {
        return 5;
    }

    public static double getPaFrom(double value) {
        // Linear conversion to pascals: a reading of 40 gives about 0, and 940 gives (52.22 -
        // 2.22) * 1000 = 50000.
        return ((value / 18.0) - 2.2222222222222223) * 1000.0;
    }

    @Override
    public double convertValue(double inputValue) {
        double pa = getPaFrom(inputValue);
        // With the defaults, 940 gives 100 and 490 gives 50; a min equal to max makes the span
        // zero, so the result is infinity or NaN.
        double percentage = ((pa - _min) / (_max - _min)) * 100.0;
        percentage = MathUtil.roundHalfToEven(percentage, 1);
        return percentage;
    }

}
