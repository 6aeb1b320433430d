package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Current in mA to percent of the span between the currents at 0 % and 100 %, e.g. 12 mA reads
 * as 50 % over 4-20 mA.
 */
public class MilliAmpereToPercentConverter implements SensorValueConverterPhidget22 {

    private final double _minCurrent;
    private final double _maxCurrent;

    public MilliAmpereToPercentConverter(double minCurrent, double maxCurrent) {
        _minCurrent = minCurrent;
        _maxCurrent = maxCurrent;
    }

    @Override
    public double convertValue(double value) {
        // Values outside the span are not clamped, so a current below the minimum reads negative.
        double percentage = ((value - _minCurrent) / (_maxCurrent - _minCurrent)) * 100.0;
        return MathUtil.roundHalfToEven(percentage, 1);
    }
}
