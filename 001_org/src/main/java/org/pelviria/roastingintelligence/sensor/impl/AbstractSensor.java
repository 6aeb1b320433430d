/*
 * Subclasses call the fire methods to hand an event to each registered listener, in the order the
 * listeners were added.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pelviria.roastingintelligence.sensor.Sensor;

/**
 * Keeps the listeners of a sensor and fires its events to them.
 */
public abstract class AbstractSensor implements Sensor {

    /**
     * Copy-on-write lets listeners be added while an event is being fired; each loop sees the list
     * as it was when the loop began. Duplicates are kept, so a listener added twice gets each
     * event twice.
     */
    private final List<SensorListener> _listeners = new CopyOnWriteArrayList<SensorListener>();

    @Override
    public void addSensorListener(SensorListener listener) {
        _listeners.add(listener);
    }

    protected void fireSensorAttached() {
        for (SensorListener listener : _listeners) {
            listener.sensorAttached(this);
        }
    }

    protected void fireSensorDetached() {
        for (SensorListener listener : _listeners) {
            listener.sensorDetached(this);
        }
    }

    protected void fireSensorError(Exception ex) {
        for (SensorListener listener : _listeners) {
            listener.sensorError(this, ex);
        }
    }

    protected void fireSensorValueChanged(int index, double value) {
        for (SensorListener listener : _listeners) {
            listener.sensorValueChanged(this, index, value);
        }
    }
}
