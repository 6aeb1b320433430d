/*
 * Turns a kilopascal reading into pascal, rounded to a whole number.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Pressure sensor value in kPa to whole Pa.
 */
public class KiloPascalToPascalConverter implements SensorValueConverterPhidget22 {

    @Override
    public double convertValue(double value) {
        // E.g. 1.2346 kPa gives 1234.6, which rounds to 1235 Pa.
        return MathUtil.roundHalfToEven(value * 1000.0, 0);
    }
}
