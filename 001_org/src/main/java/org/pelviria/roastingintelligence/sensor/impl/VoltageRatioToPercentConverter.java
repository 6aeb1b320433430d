/*
 * Maps a voltage ratio linearly onto a percentage between two calibration ratios, rounded to one
 * decimal.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Voltage ratio (V/V) to percent of the span between the ratios at 0 % and 100 %.
 */
public class VoltageRatioToPercentConverter implements SensorValueConverterPhidget22 {

    private final double _minVoltageRatio;
    private final double _maxVoltageRatio;

    public VoltageRatioToPercentConverter(double minVoltageRatio, double maxVoltageRatio) {
        _minVoltageRatio = minVoltageRatio;
        _maxVoltageRatio = maxVoltageRatio;
    }

    @Override
    public double convertValue(double value) {
        // E.g. bounds 0.1 and 0.5 with a reading of 0.2 give 0.1 / 0.4 * 100 = 25.0; readings
        // outside the bounds come out below 0 or above 100.
        double percentage = ((value - _minVoltageRatio) / (_maxVoltageRatio - _minVoltageRatio)) * 100.0;
        return MathUtil.roundHalfToEven(percentage, 1);
    }
}
