/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets;

import com.phidgets.event.SensorChangeEvent;
import com.phidgets.event.SensorChangeListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Analog inputs 0-7 with values 0-1000, read from the lines {@code InterfaceKitPhidget/<index>}.
 */
public class InterfaceKitPhidget extends Phidget {
    private static final int SENSOR_COUNT = 8;

    private final List<SensorChangeListener> _sensorChangeListeners = new CopyOnWriteArrayList<SensorChangeListener>();
    private final int[] _triggers = new int[SENSOR_COUNT];
    private final int[] _dataRates = new int[SENSOR_COUNT];
    private final Integer[] _reported = new Integer[SENSOR_COUNT];
    private final long[] _reportedAt = new long[SENSOR_COUNT];
    private volatile Map<String, String> _readings;
    private volatile boolean _ratiometric = true;

    public InterfaceKitPhidget() throws PhidgetException {
        super();
    }

    public int getSensorValue(int index) throws PhidgetException {
        checkAttached();
        checkIndex(index, SENSOR_COUNT);
        String value = _readings != null ? _readings.get(String.valueOf(index)) : null;
        if (value == null) {
            throw new PhidgetException(PhidgetException.UNKNOWN_VALUE, "No value on input " + index);
        }
        return (int) Math.round(parse(value));
    }

    public boolean getRatiometric() throws PhidgetException {
        checkAttached();
        return _ratiometric;
    }

    /**
     * The flag is stored but never read, so values stay as given in the readings, unlike
     * Phidget21, where it changes the reference the sensor values are measured against.
     */
    public void setRatiometric(boolean ratiometric) throws PhidgetException {
        checkAttached();
        _ratiometric = ratiometric;
    }

    public void setSensorChangeTrigger(int index, int trigger) throws PhidgetException {
        checkAttached();
        checkIndex(index, SENSOR_COUNT);
        _triggers[index] = trigger;
    }

    public void setDataRate(int index, int milliseconds) throws PhidgetException {
        checkAttached();
        checkIndex(index, SENSOR_COUNT);
        _dataRates[index] = milliseconds;
    }

    public void addSensorChangeListener(SensorChangeListener listener) throws PhidgetException {
        _sensorChangeListeners.add(listener);
    }

    @Override
    void update(Map<String, String> readings) throws PhidgetException {
        _readings = readings;
        long now = System.currentTimeMillis();
        for (int i = 0; i < SENSOR_COUNT; i++) {
            String text = readings.get(String.valueOf(i));
            if (text == null) {
                continue;
            }
            int value = (int) Math.round(parse(text));
            // An event fires when the value moved by more than the trigger, at most once per data rate.
            if ((_reported[i] == null || Math.abs(value - _reported[i]) > _triggers[i]) && now - _reportedAt[i] >= _dataRates[i]) {
                _reported[i] = value;
                _reportedAt[i] = now;
                for (SensorChangeListener listener : _sensorChangeListeners) {
                    listener.sensorChanged(new SensorChangeEvent(this, i, value));
                }
            }
        }
    }
}
