package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioToPercentConverter;

/**
 * One VoltageRatioInput per channel, on a VINT hub port or an InterfaceKit input. The probe type
 * of the channel selects the sensor type ("Default" is the raw ratio), and the converter turns the
 * reading into the measured value.
 */
public class VoltageRatioSource extends AbstractPhidget22Source {

    private final SensorValueConverterPhidget22 _valueConverter;
    private final boolean _isVintHub;

    /**
     * Reports percent of the span between the ratios at 0 % and 100 %; null bounds fall back to
     * 0 and 1.
     */
    public VoltageRatioSource(MeasurementSourceFactory factory, Double minVoltageRatio, Double maxVoltageRatio, boolean isVintHub,
            String host, Integer port, PhidgetDeviceDetector deviceDetector) {
        this(factory, new VoltageRatioToPercentConverter(minVoltageRatio != null ? minVoltageRatio : 0.0,
                maxVoltageRatio != null ? maxVoltageRatio : 1.0), isVintHub, host, port, deviceDetector);
    }

    public VoltageRatioSource(MeasurementSourceFactory factory, SensorValueConverterPhidget22 valueConverter, boolean isVintHub,
            String host, Integer port, PhidgetDeviceDetector deviceDetector) {
        super(factory, host, port, deviceDetector);
        _valueConverter = valueConverter;
        _isVintHub = isVintHub;
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        return new VoltageRatioInputSensorPhidget22(channel.getIndex(), _isVintHub,
                VoltageRatioInputSensorPhidget22.getVoltageRatioSensorType(channel.getProbeType()), _valueConverter, _host, _port);
    }
}
