/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets;

import com.phidgets.event.TemperatureChangeEvent;
import com.phidgets.event.TemperatureChangeListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thermocouple inputs 0-3 in degrees Celsius, read from the lines
 * {@code TemperatureSensorPhidget/<index>}; the board temperature from
 * {@code TemperatureSensorPhidget/ambient}.
 */
public class TemperatureSensorPhidget extends Phidget {
    private static final int INPUT_COUNT = 4;
    /** Upper end of the stand-in's input range in degrees Celsius. */
    private static final double TEMPERATURE_MAX = 1000.0;

    private final List<TemperatureChangeListener> _temperatureChangeListeners = new CopyOnWriteArrayList<TemperatureChangeListener>();
    private final double[] _triggers = new double[INPUT_COUNT];
    private final int[] _thermocoupleTypes = new int[INPUT_COUNT];
    private final Double[] _reported = new Double[INPUT_COUNT];
    private volatile Map<String, String> _readings;

    public TemperatureSensorPhidget() throws PhidgetException {
        super();
    }

    /**
     * Fixed text; Phidget21 reports the version of the installed native library.
     */
    public static String getLibraryVersion() {
        return "Phidget21 stand-in (reads " + StandInReadings.PROPERTY + ")";
    }

    public int getTemperatureInputCount() throws PhidgetException {
        checkAttached();
        return INPUT_COUNT;
    }

    /**
     * Every input gives the same maximum whatever its type, whereas in Phidget21 the maximum
     * depends on the thermocouple type.
     */
    public double getTemperatureMax(int index) throws PhidgetException {
        checkAttached();
        checkIndex(index, INPUT_COUNT);
        return TEMPERATURE_MAX;
    }

    public double getAmbientTemperature() throws PhidgetException {
        checkAttached();
        String value = _readings != null ? _readings.get("ambient") : null;
        if (value == null) {
            throw new PhidgetException(PhidgetException.UNKNOWN_VALUE, "No ambient temperature");
        }
        return parse(value);
    }

    /**
     * The type is stored but never read, so unlike Phidget21 it does not change how temperatures
     * are reported.
     */
    public void setThermocoupleType(int index, int type) throws PhidgetException {
        checkAttached();
        checkIndex(index, INPUT_COUNT);
        _thermocoupleTypes[index] = type;
    }

    public void setTemperatureChangeTrigger(int index, double trigger) throws PhidgetException {
        checkAttached();
        checkIndex(index, INPUT_COUNT);
        _triggers[index] = trigger;
    }

    public void addTemperatureChangeListener(TemperatureChangeListener listener) throws PhidgetException {
        _temperatureChangeListeners.add(listener);
    }

    @Override
    void update(Map<String, String> readings) throws PhidgetException {
        _readings = readings;
        for (int i = 0; i < INPUT_COUNT; i++) {
            String text = readings.get(String.valueOf(i));
            if (text == null) {
                continue;
            }
            double value = parse(text);
            if (_reported[i] == null || Math.abs(value - _reported[i]) >= _triggers[i]) {
                _reported[i] = value;
                for (TemperatureChangeListener listener : _temperatureChangeListeners) {
                    listener.temperatureChanged(new TemperatureChangeEvent(this, i, value));
                }
            }
        }
    }
}
