package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Pressure sensor value in kPa to percent of the span between the pressures (in Pa) at 0 % and
 * 100 %.
 */
public class KiloPascalToPercentConverter implements SensorValueConverterPhidget22 {

    private final double _minPressure;
    private final double _maxPressure;

    public KiloPascalToPercentConverter(double minPressure, double maxPressure) {
        _minPressure = minPressure;
        _maxPressure = maxPressure;
    }

    @Override
    public double convertValue(double value) {
        double pa = value * 1000.0;
        // Equal bounds divide by zero and give infinity or NaN; values outside are not clamped.
        double percentage = ((pa - _minPressure) / (_maxPressure - _minPressure)) * 100.0;
        return MathUtil.roundHalfToEven(percentage, 1);
    }
}
