/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Temperature channel in degrees Celsius (thermocouple, RTD or board temperature), read from
 * the channel's main value.
 */
public class TemperatureSensor extends Phidget {
    /** Data interval of the stand-in in milliseconds. */
    private static final int DATA_INTERVAL = 250;

    private final List<TemperatureSensorTemperatureChangeListener> _temperatureChangeListeners =
            new CopyOnWriteArrayList<TemperatureSensorTemperatureChangeListener>();
    private final Reporter _reporter = new Reporter();
    private volatile double _temperatureChangeTrigger;
    private volatile ThermocoupleType _thermocoupleType;
    private volatile RTDType _rtdType;
    private volatile RTDWireSetup _rtdWireSetup;

    public TemperatureSensor() throws PhidgetException {
        super();
    }

    public void setTemperatureChangeTrigger(double trigger) throws PhidgetException {
        checkAttached();
        _temperatureChangeTrigger = trigger;
    }

    public void setThermocoupleType(ThermocoupleType type) throws PhidgetException {
        checkAttached();
        _thermocoupleType = type;
    }

    public void setRTDType(RTDType type) throws PhidgetException {
        checkAttached();
        _rtdType = type;
    }

    public void setRTDWireSetup(RTDWireSetup wireSetup) throws PhidgetException {
        checkAttached();
        _rtdWireSetup = wireSetup;
    }

    public void addTemperatureChangeListener(TemperatureSensorTemperatureChangeListener listener) {
        _temperatureChangeListeners.add(listener);
    }

    public void removeTemperatureChangeListener(TemperatureSensorTemperatureChangeListener listener) {
        _temperatureChangeListeners.remove(listener);
    }

    @Override
    void update() throws PhidgetException {
        String text = value(StandInReadings.MAIN_VALUE);
        if (text == null) {
            return;
        }
        double temperature = parse(text);
        if (_reporter.due(temperature, _temperatureChangeTrigger, DATA_INTERVAL)) {
            for (TemperatureSensorTemperatureChangeListener listener : _temperatureChangeListeners) {
                listener.onTemperatureChange(new TemperatureSensorTemperatureChangeEvent(this, temperature));
            }
        }
    }
}
