package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.PhidgetException;

/**
 * Base for analog inputs. On a VINT hub the hub port itself is the input, so the index addresses
 * the hub port; otherwise it addresses the channel of the board.
 */
public abstract class AbstractAnalogPhidget22Sensor extends AbstractPhidget22Sensor {

    protected final boolean _isHubPortDevice;

    public AbstractAnalogPhidget22Sensor(int channel, boolean isHubPortDevice, String host, Integer port) {
        super(channel, host, port);
        _isHubPortDevice = isHubPortDevice;
    }

    @Override
    public void setChannel(int channel) throws PhidgetException {
        getPhidget().setIsHubPortDevice(_isHubPortDevice);
        if (_isHubPortDevice) {
            getPhidget().setHubPort(channel);
        } else {
            getPhidget().setChannel(channel);
        }
    }

    @Override
    public String getPhidgetName() {
        return String.format(_isHubPortDevice ? "%s (Hub Port %d)" : "%s (Channel %d)", getPhidget().getClass().getSimpleName(), _channel);
    }
}
