package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioInputSensorChangeEvent;
import com.phidget22.VoltageRatioInputSensorChangeListener;
import com.phidget22.VoltageRatioInputVoltageRatioChangeEvent;
import com.phidget22.VoltageRatioInputVoltageRatioChangeListener;
import com.phidget22.VoltageRatioSensorType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

/**
 * Reads a VoltageRatioInput either as a raw voltage ratio or as the sensor value of a typed probe.
 * Each reading passes through the converter into _value.
 */
public class VoltageRatioInputSensorPhidget22 extends AbstractAnalogPhidget22Sensor implements VoltageRatioInputSensorChangeListener, VoltageRatioInputVoltageRatioChangeListener {

    protected final Log _log = LogFactory.getLog(AbstractPhidget22Sensor.class);

    private final VoltageRatioInput _phidget;

    private final SensorValueConverterPhidget22 _valueConverter;
    private VoltageRatioSensorType _type;
    private Integer _dataInterval = null;

    /**
     * The type decides the single listener registered here: VOLTAGE_RATIO gets ratio events, every
     * other type gets sensor-value events. A null dataInterval leaves the device interval
     * untouched.
     */
    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageRatioSensorType type, SensorValueConverterPhidget22 valueConverter, Integer dataInterval, String host, Integer port) throws PhidgetException {
        super(channel, isHubPortDevice, host, port);
        _phidget = new VoltageRatioInput();
        _type = type;
        _valueConverter = valueConverter;
        _dataInterval = dataInterval;
        setChannel(_channel);
        addListeners();
        if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
            _phidget.addVoltageRatioChangeListener(this);
        } else {
            _phidget.addSensorChangeListener(this);
        }
    }

    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageRatioSensorType type, SensorValueConverterPhidget22 valueConverter, String host, Integer port) throws PhidgetException {
        this(channel, isHubPortDevice, type, valueConverter, null, host, port);
    }

    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageRatioSensorType type, int dataInterval, String host, Integer port) throws PhidgetException {
        // The identity converter stores readings unchanged.
        this(channel, isHubPortDevice, type, x -> x, dataInterval, host, port);
    }

    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageRatioSensorType type, String host, Integer port) throws PhidgetException {
        this(channel, isHubPortDevice, type, x -> x, null, host, port);
    }

    /**
     * Wraps an existing input. setChannel is not called and no data interval is applied.
     */
    public VoltageRatioInputSensorPhidget22(VoltageRatioInput phidget, boolean isHubPortDevice, VoltageRatioSensorType type, SensorValueConverterPhidget22 valueConverter, String host, Integer port) throws PhidgetException {
        super(phidget.getChannel(), isHubPortDevice, host, port);
        _phidget = phidget;
        _type = type;
        _valueConverter = valueConverter;
        addListeners();
        if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
            _phidget.addVoltageRatioChangeListener(this);
        } else {
            _phidget.addSensorChangeListener(this);
        }
    }

    @Override
    public Phidget getPhidget() {
        return _phidget;
    }

    /**
     * Only records the type. It reaches the device the next time configure runs.
     */
    public void setVoltageRatioType(VoltageRatioSensorType voltageRatioType) throws PhidgetException {
        _type = voltageRatioType;
    }

    @Override
    public synchronized void configure() throws PhidgetException {
        try {
            // The sensor type is set before the trigger, which comes from the converter.
            _phidget.setSensorType(_type);
            if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
                _phidget.setVoltageRatioChangeTrigger(_valueConverter.getChangeTrigger());
                _phidget.addVoltageRatioChangeListener(this);
            } else {
                _phidget.setSensorValueChangeTrigger(_valueConverter.getChangeTrigger());
                _phidget.removeSensorChangeListener(this);
                _phidget.addSensorChangeListener(this);
            }
            if (_dataInterval != null) {
                _phidget.setDataInterval(_dataInterval);
            }
        } catch (PhidgetException e) {
            _log.error("Error configuring sensor " + getPhidgetName(), e);
        }
    }

    @Override
    public void configureChannel(Channel channel) throws PhidgetException {

        // An unknown probe type throws IllegalArgumentException before any state changes.
        VoltageRatioSensorType voltageRatioType = getVoltageRatioSensorType(channel.getProbeType());
        if (!_type.equals(voltageRatioType)) {
            setVoltageRatioType(voltageRatioType);
        }
        // While detached, only the stored type changes.
        if (_isAttached) {
            configure();
        }
    }

    @Override
    public void onSensorChange(VoltageRatioInputSensorChangeEvent e) {
        try {
            if (_log.isDebugEnabled()) {
                _log.debug(e.getSensorValue());
            }
            // On a read failure the error is logged and _value keeps its previous reading.
            _value = _valueConverter.convertValue(e.getSensorValue());
        } catch (PhidgetException ex) {
            _log.error("Error reading value from  " + getPhidgetName(), ex);
        }
    }

    @Override
    public void onVoltageRatioChange(VoltageRatioInputVoltageRatioChangeEvent e) {

        try {
            if (_log.isDebugEnabled()) {
                _log.debug(e.getVoltageRatio());
            }
            _value = _valueConverter.convertValue(e.getVoltageRatio());
        } catch (PhidgetException ex) {
            _log.error("Error reading value from  " + getPhidgetName(), ex);
        }
    }

    /**
     * Maps probe names to device sensor types, with "Default" meaning the raw voltage ratio. Any
     * other name throws IllegalArgumentException, and a null name throws NullPointerException from
     * the string switch.
     */
    public static VoltageRatioSensorType getVoltageRatioSensorType(String type) {
        VoltageRatioSensorType voltageRatioType;
        switch (type) {
            case "Default":
                voltageRatioType = VoltageRatioSensorType.VOLTAGE_RATIO;
                break;
            case "Phidget 1136":
                voltageRatioType = VoltageRatioSensorType.PN_1136;
                break;
            case "Phidget 1137":
                voltageRatioType = VoltageRatioSensorType.PN_1137;
                break;
            case "Phidget 1138":
                voltageRatioType = VoltageRatioSensorType.PN_1138;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return voltageRatioType;
    }

    @Override
    public void close() {
        super.close();
        // Removes the listener that matches the current type.
        if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
            _phidget.removeVoltageRatioChangeListener(this);
        } else {
            _phidget.removeSensorChangeListener(this);
        }
    }
}
