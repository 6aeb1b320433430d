/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

public class TemperatureSensorTemperatureChangeEvent {
    private final TemperatureSensor _source;
    private final double _value;

    public TemperatureSensorTemperatureChangeEvent(TemperatureSensor source, double value) {
        _source = source;
        _value = value;
    }

    public TemperatureSensor getSource() {
        return _source;
    }

    public double getTemperature() {
        return _value;
    }
}
