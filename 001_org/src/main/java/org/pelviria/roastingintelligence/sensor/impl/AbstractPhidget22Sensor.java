/*
 * Subclasses create the Phidget object, address it through setChannel and then call addListeners,
 * after which the attach, detach and error events of the Phidget arrive here. onAttach marks the
 * channel attached, applies configure() again and tells the single listener. onDetach and close
 * both clear the attached flag and _value, so getValue returns null after either. The state fields
 * are volatile because the events and the callers that poll isAttached and getValue may run on
 * different threads.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.AttachEvent;
import com.phidget22.AttachListener;
import com.phidget22.DetachEvent;
import com.phidget22.DetachListener;
import com.phidget22.ErrorEvent;
import com.phidget22.ErrorListener;
import com.phidget22.Net;
import com.phidget22.PhidgetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;

/**
 * Base for one Phidget22 channel: opens it locally or, with a host, through the Phidget network
 * server, applies configure() on every attach and keeps the latest reading in _value.
 */
public abstract class AbstractPhidget22Sensor implements SensorPhidget22, AttachListener, DetachListener, ErrorListener {

    private static final Log _log = LogFactory.getLog(AbstractPhidget22Sensor.class);

    /**
     * Port used for a remote host when the constructor got a null port.
     */
    private static final int DEFAULT_SERVER_PORT = 5661;

    protected final int _channel;
    protected final String _host;
    protected final Integer _port;

    protected volatile Double _value;
    protected volatile boolean _isAttached;

    /**
     * Only one listener is held: setListener replaces the previous one, and null stops the
     * notifications.
     */
    private volatile Listener _listener;

    public AbstractPhidget22Sensor(int channel, String host, Integer port) {
        _channel = channel;
        _host = host;
        _port = port;
    }

    /**
     * Registers attach, detach and error listeners; called by subclasses once getPhidget() is set.
     */
    protected void addListeners() {
        getPhidget().addAttachListener(this);
        getPhidget().addDetachListener(this);
        getPhidget().addErrorListener(this);
    }

    @Override
    public String getPhidgetName() {
        return String.format("%s (Channel %d)", getPhidget().getClass().getSimpleName(), _channel);
    }

    @Override
    public void setListener(Listener listener) {
        _listener = listener;
    }

    /**
     * Nothing to take over by default.
     */
    @Override
    public void configureChannel(Channel channel) throws PhidgetException {
    }

    @Override
    public void open() throws PhidgetException {
        // A blank host opens the locally attached device.
        if (_host != null && _host.trim().length() > 0) {
            // E.g. a host with a null port connects to DEFAULT_SERVER_PORT.
            int port = _port != null ? _port : DEFAULT_SERVER_PORT;
            _log.info(String.format("Connecting to %s @%s:%d", getPhidgetName(), _host, port));
            // Registers the host with the Phidget network layer, using the host string both as the
            // server name and as the address, before the channel is marked remote.
            Net.addServer(_host, _host, port, "", 0);
            getPhidget().setIsRemote(true);
        } else {
            _log.info("Opening " + getPhidgetName());
        }
        // Opening does not wait for the device; onAttach reports when the channel becomes usable.
        getPhidget().open();
    }

    @Override
    public void close() {
        // A failing close is only logged, so the flag and value below are reset in every case.
        try {
            getPhidget().close();
            _log.info(getPhidgetName() + " closed");
        } catch (PhidgetException e) {
            _log.error("Error closing " + getPhidgetName(), e);
        }
        _isAttached = false;
        _value = null;
    }

    @Override
    public boolean isAttached() {
        return _isAttached;
    }

    @Override
    public Double getValue() {
        return _value;
    }

    @Override
    public void onAttach(AttachEvent e) {
        _log.info(getPhidgetName() + " attached");
        _isAttached = true;
        try {
            // Runs on each attach, so a device that went away and came back gets its settings
            // again; a failure is logged and the listener is still told about the attach.
            configure();
        } catch (PhidgetException ex) {
            _log.error("Error configuring " + getPhidgetName(), ex);
        }
        // Read once into a local, so a concurrent setListener cannot change it between the null
        // check and the call.
        Listener listener = _listener;
        if (listener != null) {
            listener.sensorAttached(this);
        }
    }

    @Override
    public void onDetach(DetachEvent e) {
        _log.info(getPhidgetName() + " detached");
        _isAttached = false;
        // A detached channel has no current reading.
        _value = null;
        Listener listener = _listener;
        if (listener != null) {
            listener.sensorDetached(this);
        }
    }

    @Override
    public void onError(ErrorEvent e) {
        // Errors are only logged; they change neither the attached flag nor the value.
        _log.error(getPhidgetName() + " error: " + e.getDescription());
    }
}
