/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common base of the stand-in channels. Addressing (channel, hub port, hub port mode, remote) is
 * set before open; after open the channel attaches as soon as the readings (see
 * {@link StandInReadings}) hold a fitting line, and detaches when they no longer do. Device
 * settings need an attached channel.
 */
public abstract class Phidget {
    static final int ANY = -1;

    private final List<AttachListener> _attachListeners = new CopyOnWriteArrayList<AttachListener>();
    private final List<DetachListener> _detachListeners = new CopyOnWriteArrayList<DetachListener>();
    private final List<ErrorListener> _errorListeners = new CopyOnWriteArrayList<ErrorListener>();
    private volatile int _channel = ANY;
    private volatile int _hubPort = ANY;
    private volatile boolean _isHubPortDevice;
    private volatile boolean _isRemote;
    private volatile boolean _open;
    /** sku/hubPort/class/channel of the attached channel, null while detached. */
    private volatile String _address;

    Phidget() {
    }

    public void open() throws PhidgetException {
        _open = true;
        StandInReadings.register(this);
    }

    public void close() throws PhidgetException {
        _open = false;
        StandInReadings.unregister(this);
        detach();
    }

    public boolean getAttached() throws PhidgetException {
        return _address != null;
    }

    public int getChannel() throws PhidgetException {
        String address = _address;
        return address != null ? Integer.parseInt(address.split("/")[3]) : _channel;
    }

    public void setChannel(int channel) throws PhidgetException {
        checkClosed();
        _channel = channel;
    }

    public int getHubPort() throws PhidgetException {
        String address = _address;
        return address != null ? Integer.parseInt(address.split("/")[1]) : _hubPort;
    }

    public void setHubPort(int hubPort) throws PhidgetException {
        checkClosed();
        _hubPort = hubPort;
    }

    public void setIsHubPortDevice(boolean isHubPortDevice) throws PhidgetException {
        checkClosed();
        _isHubPortDevice = isHubPortDevice;
    }

    /** Remote channels are served by the same readings as local ones. */
    public void setIsRemote(boolean isRemote) throws PhidgetException {
        checkClosed();
        _isRemote = isRemote;
    }

    public String getDeviceSKU() throws PhidgetException {
        String address = _address;
        if (address == null) {
            throw new PhidgetException("Not attached");
        }
        return address.split("/")[0];
    }

    public void addAttachListener(AttachListener listener) {
        _attachListeners.add(listener);
    }

    public void addDetachListener(DetachListener listener) {
        _detachListeners.add(listener);
    }

    public void addErrorListener(ErrorListener listener) {
        _errorListeners.add(listener);
    }

    void checkAttached() throws PhidgetException {
        if (_address == null) {
            throw new PhidgetException(getClass().getSimpleName() + " is not attached");
        }
    }

    private void checkClosed() throws PhidgetException {
        if (_open) {
            throw new PhidgetException("Addressing cannot change while " + getClass().getSimpleName() + " is open");
        }
    }

    /** Value of the given quantity of the attached channel, null when the readings have none. */
    String value(String quantity) {
        String address = _address;
        Map<String, String> values = address != null ? StandInReadings.values(address) : null;
        return values != null ? values.get(quantity) : null;
    }

    static double parse(String value) throws PhidgetException {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            throw new PhidgetException("Not a number: " + value);
        }
    }

    private void detach() {
        String address = _address;
        if (address != null) {
            _address = null;
            StandInReadings.release(address);
            for (DetachListener listener : _detachListeners) {
                listener.onDetach(new DetachEvent(this));
            }
        }
    }

    /** Called by the reading thread. */
    void poll() {
        if (!_open) {
            return;
        }
        // A hub port device is the hub port itself, so its channel is 0.
        int channel = _isHubPortDevice && _channel == ANY ? 0 : _channel;
        String address = StandInReadings.claim(_address, getClass().getSimpleName(), _hubPort, channel);
        if (address == null) {
            detach();
            return;
        }
        if (_address == null) {
            _address = address;
            for (AttachListener listener : _attachListeners) {
                listener.onAttach(new AttachEvent(this));
            }
        }
        try {
            update();
        } catch (PhidgetException ex) {
            for (ErrorListener listener : _errorListeners) {
                listener.onError(new ErrorEvent(this, ex.getDescription()));
            }
        }
    }

    /** Fires the channel's change events for the current readings. */
    abstract void update() throws PhidgetException;

    /** Decides whether a new value is due after the data interval and beyond the change trigger. */
    static final class Reporter {
        private Double _reported;
        private long _reportedAt;

        boolean due(double value, double trigger, int dataInterval) {
            long now = System.currentTimeMillis();
            if (now - _reportedAt < dataInterval) {
                return false;
            }
            if (_reported != null && trigger > 0 && Math.abs(value - _reported) < trigger) {
                return false;
            }
            _reported = value;
            _reportedAt = now;
            return true;
        }
    }
}
