package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.VoltageSensorType;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.MilliAmpereToPercentConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageInputSensorPhidget22;

/**
 * One 4-20 mA adapter (1132) per channel, on a VINT hub port or an InterfaceKit input. The current
 * is reported as percent of the span between the currents at 0 % and 100 %.
 */
public class Phidget1132Source extends AbstractPhidget22Source {

    private final double _minCurrent;
    private final double _maxCurrent;
    private final boolean _isVintHub;

    /**
     * Null bounds fall back to 4 and 20 mA.
     */
    public Phidget1132Source(MeasurementSourceFactory factory, Double minCurrent, Double maxCurrent, boolean isVintHub, String host,
            Integer port, PhidgetDeviceDetector deviceDetector) throws PhidgetException {
        super(factory, host, port, deviceDetector);
        _minCurrent = minCurrent != null ? minCurrent : 4.0;
        _maxCurrent = maxCurrent != null ? maxCurrent : 20.0;
        _isVintHub = isVintHub;
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        return new VoltageInputSensorPhidget22(channel.getIndex(), _isVintHub, VoltageSensorType.PN_1132,
                new MilliAmpereToPercentConverter(_minCurrent, _maxCurrent), _host, _port);
    }
}
