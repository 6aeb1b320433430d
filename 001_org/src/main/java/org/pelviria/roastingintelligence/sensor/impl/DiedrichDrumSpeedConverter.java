/*
 * Maps a raw ratiometric reading linearly onto a drum speed scale of 38.5 to 60 and rounds the
 * result.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class DiedrichDrumSpeedConverter implements SensorValueConverter {

    private static final double SCALE_MIN = 38.5;
    private static final double SCALE_MAX = 60;
    private static final double SCALE_DIFF = SCALE_MAX - SCALE_MIN;

    private static final double SENSOR_MIN = 0;
    private static final double SENSOR_MAX = 1024;
    private static final double SENSOR_DIFF = SENSOR_MAX - SENSOR_MIN;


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
        // Scale offset plus proportional share: 0 gives 38.5, 1024 gives 60, and 512 gives 21.5 *
        // 512 / 1024 + 38.5 = 49.25 before rounding; inputs outside 0..1024 are not clamped.
        double result = (SCALE_DIFF * inputValue) / SENSOR_DIFF + SCALE_MIN;
        result = MathUtil.roundHalfToEven(result, 1);
        return result;
    }
}
