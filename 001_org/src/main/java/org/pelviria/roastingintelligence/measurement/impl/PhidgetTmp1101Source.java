package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;

/**
 * Four thermocouple inputs of one TMP1101 on a VINT hub, plus its board temperature as ambient
 * temperature. The hub port of the device is detected; hub port 0 is used when no TMP1101 is found.
 */
public class PhidgetTmp1101Source extends AbstractPhidget22Source {
    private static final Log _log = LogFactory.getLog(PhidgetTmp1101Source.class);

    private static final String DEVICE_SKU = "TMP1101";
    private static final int AMBIENT_CHANNEL = 4;

    private Integer _hubPort;
    private boolean _ambientAdded;

    public PhidgetTmp1101Source(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
        super(factory, host, port, deviceDetector);
    }

    private synchronized int getHubPort() {
        if (_hubPort == null) {
            _hubPort = _deviceDetector.getHubPort(DEVICE_SKU);
            if (_hubPort == null) {
                _log.warn(DEVICE_SKU + " not detected, using hub port 0");
                _hubPort = 0;
            } else {
                _log.info(DEVICE_SKU + " detected on hub port " + _hubPort);
            }
        }
        return _hubPort;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        int hubPort = getHubPort();
        super.configure(channels);
        // The board temperature sensor is added once, on the detected hub port.
        if (!_ambientAdded) {
            try {
                addNamedSensor("ambientTemperature", createTemperatureSensor(AMBIENT_CHANNEL, true, hubPort, null, null));
                _ambientAdded = true;
            } catch (PhidgetException ex) {
                _log.error("Error creating board temperature sensor", ex);
            }
        }
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        return createTemperatureSensor(channel.getIndex(), true, getHubPort(), channel.getProbeType(), null);
    }
}
