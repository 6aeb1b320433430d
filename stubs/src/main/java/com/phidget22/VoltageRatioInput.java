/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Voltage ratio channel (V/V) read from the channel's main value; with a sensor type other than
 * VOLTAGE_RATIO it also reports the value of the quantity {@code sensorValue}.
 */
public class VoltageRatioInput extends Phidget {
    private static final int DEFAULT_DATA_INTERVAL = 250;

    private final List<VoltageRatioInputVoltageRatioChangeListener> _voltageRatioChangeListeners =
            new CopyOnWriteArrayList<VoltageRatioInputVoltageRatioChangeListener>();
    private final List<VoltageRatioInputSensorChangeListener> _sensorChangeListeners =
            new CopyOnWriteArrayList<VoltageRatioInputSensorChangeListener>();
    private final Reporter _voltageRatioReporter = new Reporter();
    private final Reporter _sensorReporter = new Reporter();
    private volatile VoltageRatioSensorType _sensorType = VoltageRatioSensorType.VOLTAGE_RATIO;
    private volatile double _voltageRatioChangeTrigger;
    private volatile double _sensorValueChangeTrigger;
    private volatile int _dataInterval = DEFAULT_DATA_INTERVAL;
    private volatile boolean _bridgeEnabled;

    public VoltageRatioInput() throws PhidgetException {
        super();
    }

    public void setSensorType(VoltageRatioSensorType sensorType) throws PhidgetException {
        checkAttached();
        _sensorType = sensorType;
    }

    /**
     * Any interval is accepted here, while Phidget22 throws for an interval outside the channel's
     * minimum and maximum.
     */
    public void setDataInterval(int dataInterval) throws PhidgetException {
        checkAttached();
        _dataInterval = dataInterval;
    }

    public void setVoltageRatioChangeTrigger(double trigger) throws PhidgetException {
        checkAttached();
        _voltageRatioChangeTrigger = trigger;
    }

    public void setSensorValueChangeTrigger(double trigger) throws PhidgetException {
        checkAttached();
        _sensorValueChangeTrigger = trigger;
    }

    /**
     * The flag is stored but never read, so it has no effect on the reported values, unlike
     * Phidget22, where it switches the bridge input on or off.
     */
    public void setBridgeEnabled(boolean bridgeEnabled) throws PhidgetException {
        checkAttached();
        _bridgeEnabled = bridgeEnabled;
    }

    public void addVoltageRatioChangeListener(VoltageRatioInputVoltageRatioChangeListener listener) {
        if (!_voltageRatioChangeListeners.contains(listener)) {
            _voltageRatioChangeListeners.add(listener);
        }
    }

    public void removeVoltageRatioChangeListener(VoltageRatioInputVoltageRatioChangeListener listener) {
        _voltageRatioChangeListeners.remove(listener);
    }

    public void addSensorChangeListener(VoltageRatioInputSensorChangeListener listener) {
        _sensorChangeListeners.add(listener);
    }

    public void removeSensorChangeListener(VoltageRatioInputSensorChangeListener listener) {
        _sensorChangeListeners.remove(listener);
    }

    @Override
    void update() throws PhidgetException {
        String text = value(StandInReadings.MAIN_VALUE);
        if (text != null) {
            double voltageRatio = parse(text);
            if (_voltageRatioReporter.due(voltageRatio, _voltageRatioChangeTrigger, _dataInterval)) {
                for (VoltageRatioInputVoltageRatioChangeListener listener : _voltageRatioChangeListeners) {
                    listener.onVoltageRatioChange(new VoltageRatioInputVoltageRatioChangeEvent(this, voltageRatio));
                }
            }
        }
        // The sensor value comes from its own line of the readings; Phidget22 instead converts the
        // voltage ratio according to the set sensor type.
        String sensorText = value("sensorValue");
        if (sensorText != null && _sensorType != VoltageRatioSensorType.VOLTAGE_RATIO) {
            double sensorValue = parse(sensorText);
            if (_sensorReporter.due(sensorValue, _sensorValueChangeTrigger, _dataInterval)) {
                for (VoltageRatioInputSensorChangeListener listener : _sensorChangeListeners) {
                    listener.onSensorChange(new VoltageRatioInputSensorChangeEvent(this, sensorValue));
                }
            }
        }
    }
}
