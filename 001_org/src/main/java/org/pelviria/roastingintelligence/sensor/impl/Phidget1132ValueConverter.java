/*
 * Converts a non-ratiometric reading onto a 0 to 100 scale by first scaling it into a 4 to 20
 * range and then mapping that range linearly.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class Phidget1132ValueConverter implements SensorValueConverter {

    private static final double FACTOR = 1d / 45d;

    private static final double SCALE_MIN = 0;
    private static final double SCALE_MAX = 100;
    private static final double SCALE_DIFF = Phidget1132ValueConverter.SCALE_MAX - Phidget1132ValueConverter.SCALE_MIN;

    private static final double SENSOR_MIN = 4;
    private static final double SENSOR_MAX = 20;
    private static final double SENSOR_DIFF = Phidget1132ValueConverter.SENSOR_MAX - Phidget1132ValueConverter.SENSOR_MIN;


    @Override
    public boolean isRatiometric() {
        return false;
    }

    @Override
    public int getChangeTrigger() {
        return 5;
    }

    @Override
    public double convertValue(double inputValue) {
        // Dividing by 45 yields the 4..20 value: 180 gives 4 and 900 gives 20.
        double x = inputValue * FACTOR;
        // Linear map onto 0..100, so 540 becomes 12 and then (12 - 4) * 100 / 16 = 50; readings
        // below 180 produce negative results.
        x = ((x - SENSOR_MIN) * SCALE_DIFF) / SENSOR_DIFF + SCALE_MIN;
        x = MathUtil.roundHalfToEven(x, 1);
        return x;
    }
}
