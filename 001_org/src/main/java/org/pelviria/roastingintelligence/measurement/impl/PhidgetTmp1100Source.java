package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.RTDWireSetup;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;

/**
 * Single-input VINT temperature devices, one per hub port: the channel index is the hub port. The
 * probe type of the channel is a thermocouple type (TMP1100) or an RTD type (TMP1200), which uses
 * the given wiring.
 */
public class PhidgetTmp1100Source extends AbstractPhidget22Source {

    private final RTDWireSetup _wireSetup;

    public PhidgetTmp1100Source(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
        this(factory, null, host, port, deviceDetector);
    }

    public PhidgetTmp1100Source(MeasurementSourceFactory factory, RTDWireSetup wireSetup, String host, Integer port,
            PhidgetDeviceDetector deviceDetector) {
        super(factory, host, port, deviceDetector);
        _wireSetup = wireSetup;
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // A null hub port makes the channel index the hub port.
        return createTemperatureSensor(channel.getIndex(), true, null, channel.getProbeType(), _wireSetup);
    }
}
