package org.pelviria.roastingintelligence.sensor;

/**
 * Converts a Phidget22 reading (voltage ratio or sensor value) into the measured value.
 */
@FunctionalInterface
public interface SensorValueConverterPhidget22 {

    double convertValue(double value);

    /**
     * Smallest change of the reading that raises an event, in units of the reading. The default 0
     * reports every data interval.
     */
    default double getChangeTrigger() {
        return 0;
    }
}
