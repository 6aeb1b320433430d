/*
 * Wraps one VoltageInput channel typed as a particular sensor. The constructor addresses the
 * channel and registers for the attach, detach, error and sensor-change events. Each attach
 * applies the sensor type and the change trigger, and each sensor-change event stores the
 * converted reading in _value, where getValue picks it up.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageInput;
import com.phidget22.VoltageInputSensorChangeEvent;
import com.phidget22.VoltageInputSensorChangeListener;
import com.phidget22.VoltageSensorType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

/**
 * Reads the sensor value of a typed probe on a VoltageInput (e.g. mA of a 1132) and passes it
 * through the converter into _value.
 */
public class VoltageInputSensorPhidget22 extends AbstractAnalogPhidget22Sensor implements VoltageInputSensorChangeListener {

    private static final Log _log = LogFactory.getLog(VoltageInputSensorPhidget22.class);

    /**
     * Created in the constructor before setChannel and addListeners run, since both go through
     * getPhidget().
     */
    private final VoltageInput _phidget;

    private final VoltageSensorType _type;
    private final SensorValueConverterPhidget22 _valueConverter;

    public VoltageInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageSensorType type, SensorValueConverterPhidget22 valueConverter, String host, Integer port) throws PhidgetException {
        super(channel, isHubPortDevice, host, port);
        _phidget = new VoltageInput();
        _type = type;
        _valueConverter = valueConverter;
        setChannel(_channel);
        addListeners();
        _phidget.addSensorChangeListener(this);
    }

    @Override
    public Phidget getPhidget() {
        return _phidget;
    }

    /**
     * Synchronized so that calls to configure on one sensor run one at a time.
     */
    @Override
    public synchronized void configure() throws PhidgetException {
        // The sensor type is set before the trigger, which is in units of the sensor value.
        _phidget.setSensorType(_type);
        _phidget.setSensorValueChangeTrigger(_valueConverter.getChangeTrigger());
    }

    @Override
    public void onSensorChange(VoltageInputSensorChangeEvent e) {
        try {
            if (_log.isDebugEnabled()) {
                _log.debug(e.getSensorValue());
            }
            // Only the converted value is kept; the raw reading shows up only in the debug log. If
            // reading the value fails, _value keeps its previous reading.
            _value = _valueConverter.convertValue(e.getSensorValue());
        } catch (PhidgetException ex) {
            _log.error("Error reading value from " + getPhidgetName(), ex);
        }
    }

    @Override
    public void close() {
        super.close();
        // The sensor-change listener is removed after the channel is closed, so later events no
        // longer reach this object.
        _phidget.removeSensorChangeListener(this);
    }
}
