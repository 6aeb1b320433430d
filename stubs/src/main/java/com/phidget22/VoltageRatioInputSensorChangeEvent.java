/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

public class VoltageRatioInputSensorChangeEvent {
    private final VoltageRatioInput _source;
    private final double _value;

    public VoltageRatioInputSensorChangeEvent(VoltageRatioInput source, double value) {
        _source = source;
        _value = value;
    }

    public VoltageRatioInput getSource() {
        return _source;
    }

    public double getSensorValue() throws PhidgetException {
        return _value;
    }
}
