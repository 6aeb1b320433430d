/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets;

import com.phidgets.event.AttachEvent;
import com.phidgets.event.AttachListener;
import com.phidgets.event.DetachEvent;
import com.phidgets.event.DetachListener;
import com.phidgets.event.ErrorEvent;
import com.phidgets.event.ErrorListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common base of the stand-in devices. After openAny the device attaches as soon as the readings
 * (see {@link StandInReadings}) name its class, and detaches when they no longer do.
 */
public abstract class Phidget {
    private final List<AttachListener> _attachListeners = new CopyOnWriteArrayList<AttachListener>();
    private final List<DetachListener> _detachListeners = new CopyOnWriteArrayList<DetachListener>();
    private final List<ErrorListener> _errorListeners = new CopyOnWriteArrayList<ErrorListener>();
    private volatile boolean _attached;

    protected Phidget() throws PhidgetException {
    }

    /** Name of this device class in the readings. */
    String getDeviceClass() {
        return getClass().getSimpleName();
    }

    public void openAny() throws PhidgetException {
        StandInReadings.register(this);
    }

    /** Opening through the webservice reads the same readings as a local device. */
    public void openAny(String ipAddress, int port) throws PhidgetException {
        StandInReadings.register(this);
    }

    public void close() throws PhidgetException {
        StandInReadings.unregister(this);
        if (_attached) {
            _attached = false;
            for (DetachListener listener : _detachListeners) {
                listener.detached(new DetachEvent(this));
            }
        }
    }

    public boolean isAttached() throws PhidgetException {
        return _attached;
    }

    void checkAttached() throws PhidgetException {
        if (!_attached) {
            throw new PhidgetException(PhidgetException.NOT_ATTACHED, getDeviceClass() + " is not attached");
        }
    }

    static void checkIndex(int index, int count) throws PhidgetException {
        if (index < 0 || index >= count) {
            throw new PhidgetException(PhidgetException.OUT_OF_BOUNDS, "Index out of bounds: " + index);
        }
    }

    static double parse(String value) throws PhidgetException {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            throw new PhidgetException(PhidgetException.UNKNOWN_VALUE, "Not a number: " + value);
        }
    }

    public void addAttachListener(AttachListener listener) throws PhidgetException {
        _attachListeners.add(listener);
    }

    public void addDetachListener(DetachListener listener) throws PhidgetException {
        _detachListeners.add(listener);
    }

    public void addErrorListener(ErrorListener listener) throws PhidgetException {
        _errorListeners.add(listener);
    }

    /** Called by the reading thread with the current readings of this device class. */
    void poll() {
        Map<String, String> readings = StandInReadings.readings(getDeviceClass());
        if (readings.isEmpty()) {
            if (_attached) {
                _attached = false;
                for (DetachListener listener : _detachListeners) {
                    listener.detached(new DetachEvent(this));
                }
            }
            return;
        }
        if (!_attached) {
            _attached = true;
            for (AttachListener listener : _attachListeners) {
                listener.attached(new AttachEvent(this));
            }
        }
        try {
            update(readings);
        } catch (PhidgetException ex) {
            for (ErrorListener listener : _errorListeners) {
                listener.error(new ErrorEvent(this, ex));
            }
        }
    }

    /** Takes over new readings and fires the device's change events. */
    abstract void update(Map<String, String> readings) throws PhidgetException;
}
