/*
 * Adapts a Phidget22 temperature channel to the sensor abstraction. A constructor either creates
 * and addresses a new TemperatureSensor or wraps an existing one, then registers the inherited
 * listeners and this object as the temperature listener. Each change event stores the reading in
 * the inherited _value field. configure sets the event threshold, and close shuts down the base
 * sensor before detaching this listener.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.TemperatureSensor;
import com.phidget22.TemperatureSensorTemperatureChangeEvent;
import com.phidget22.TemperatureSensorTemperatureChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;

public class TemperatureSensorPhidget22 extends AbstractPhidget22Sensor implements SensorPhidget22, TemperatureSensorTemperatureChangeListener {

    private final Log _log = LogFactory.getLog(TemperatureSensorPhidget22.class);

    protected final TemperatureSensor _phidget;

    private final boolean _isVintDevice;
    /**
     * Hub port to open; when it is null on a VINT hub, the channel number itself is used as the
     * hub port.
     */
    private final Integer _hubPort;

    public TemperatureSensorPhidget22(int channel, boolean isVintDevice, Integer hubPort, String host, Integer port) throws PhidgetException {
        super(channel, host, port);
        _phidget = new TemperatureSensor();
        _isVintDevice = isVintDevice;
        _hubPort = hubPort;
        // Must come after the assignments above, because setChannel reads _isVintDevice and
        // _hubPort to decide how to address the device.
        setChannel(_channel);
        addListeners();
        _phidget.addTemperatureChangeListener(this);
    }

    public TemperatureSensorPhidget22(int channel, boolean isVintDevice, String host, Integer port) throws PhidgetException {
        this(channel, isVintDevice, null, host, port);
    }

    public TemperatureSensorPhidget22(TemperatureSensor phidget, boolean isVintDevice, String host, Integer port) throws PhidgetException {
        super(phidget.getChannel(), host, port);
        _phidget = phidget;
        _isVintDevice = isVintDevice;
        // Addressing comes from the supplied device, so setChannel is not called here.
        _hubPort = phidget.getHubPort();
        addListeners();
        _phidget.addTemperatureChangeListener(this);
    }

    @Override
    public Phidget getPhidget() {
        return _phidget;
    }

    @Override
    public void setChannel(int channel) throws PhidgetException {
        if (_isVintDevice) {
            if (_hubPort == null) {
                // Without a hub port, the channel number selects the hub port and no channel is
                // set.
                _phidget.setHubPort(channel);
            } else {
                _phidget.setHubPort(_hubPort);
                _phidget.setChannel(channel);
            }
        } else {
            // Non-VINT devices are addressed by channel alone, with hub port mode off and port 0.
            _phidget.setIsHubPortDevice(false);
            _phidget.setHubPort(0);
            _phidget.setChannel(channel);
        }
    }

    @Override
    public String getPhidgetName() {
        try {
            if (_isVintDevice) {
                if (_hubPort == null) {
                    return String.format("%s (Hub Port %d)", getPhidget().getClass().getSimpleName(), getPhidget().getHubPort());
                } else {
                    return String.format("%s (Hub Port %d, Channel %d)", getPhidget().getClass().getSimpleName(), getPhidget().getHubPort(), getPhidget().getChannel());
                }
            } else {
                return String.format("%s (Channel %d)", getPhidget().getClass().getSimpleName(), getPhidget().getChannel());
            }
        } catch (PhidgetException e) {
            _log.error("Error accessing phidget " + getPhidget().getClass().getSimpleName(), e);
            return getPhidget().getClass().getSimpleName();
        }
    }

    @Override
    public void configure() throws PhidgetException {

        _phidget.setTemperatureChangeTrigger(0.1);
    }

    @Override
    public void onTemperatureChange(TemperatureSensorTemperatureChangeEvent e) {
        if (_log.isDebugEnabled()) {
            _log.debug(e.getTemperature());
        }
        // Overwrites the last reading on each event, so only the latest temperature is kept.
        _value = e.getTemperature();
    }

    @Override
    public void close() {
        super.close();
        _phidget.removeTemperatureChangeListener(this);
    }
}
