/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Voltage channel whose sensor type converts the voltage; reports the value of the quantity
 * {@code sensorValue} (e.g. mA for PN_1132) once a sensor type is set.
 */
public class VoltageInput extends Phidget {
    private static final int DEFAULT_DATA_INTERVAL = 250;

    private final List<VoltageInputSensorChangeListener> _sensorChangeListeners =
            new CopyOnWriteArrayList<VoltageInputSensorChangeListener>();
    private final Reporter _sensorReporter = new Reporter();
    private volatile VoltageSensorType _sensorType;
    private volatile double _sensorValueChangeTrigger;
    private volatile int _dataInterval = DEFAULT_DATA_INTERVAL;

    public VoltageInput() throws PhidgetException {
        super();
    }

    public void setSensorType(VoltageSensorType sensorType) throws PhidgetException {
        checkAttached();
        _sensorType = sensorType;
    }

    public void setDataInterval(int dataInterval) throws PhidgetException {
        checkAttached();
        _dataInterval = dataInterval;
    }

    public void setSensorValueChangeTrigger(double trigger) throws PhidgetException {
        checkAttached();
        _sensorValueChangeTrigger = trigger;
    }

    public void addSensorChangeListener(VoltageInputSensorChangeListener listener) {
        _sensorChangeListeners.add(listener);
    }

    public void removeSensorChangeListener(VoltageInputSensorChangeListener listener) {
        _sensorChangeListeners.remove(listener);
    }

    @Override
    void update() throws PhidgetException {
        String sensorText = value("sensorValue");
        if (sensorText != null && _sensorType != null) {
            double sensorValue = parse(sensorText);
            if (_sensorReporter.due(sensorValue, _sensorValueChangeTrigger, _dataInterval)) {
                for (VoltageInputSensorChangeListener listener : _sensorChangeListeners) {
                    listener.onSensorChange(new VoltageInputSensorChangeEvent(this, sensorValue));
                }
            }
        }
    }
}
