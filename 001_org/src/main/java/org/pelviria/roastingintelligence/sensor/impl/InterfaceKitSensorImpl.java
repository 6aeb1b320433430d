package org.pelviria.roastingintelligence.sensor.impl;

import com.phidgets.InterfaceKitPhidget;
import com.phidgets.Phidget;
import com.phidgets.PhidgetException;
import com.phidgets.event.SensorChangeEvent;
import com.phidgets.event.SensorChangeListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;

/**
 * Drives one InterfaceKit and converts raw readings per channel index before firing them as sensor
 * value changes.
 */
public class InterfaceKitSensorImpl extends AbstractPhidgetSensor implements SensorChangeListener {

    private static final Log _log = LogFactory.getLog(InterfaceKitSensorImpl.class);

    private final InterfaceKitPhidget _interfaceKit;
    private final Map<Integer, SensorValueConverter> _sensorValueConverters = new HashMap<>();
    private final Double _minValue;
    private final Double _maxValue;
    private volatile boolean _varyingRatiometric;

    /**
     * A null bound falls back to 40 or 940. The two bounds are passed to the 1138 converter as its
     * range.
     */
    public InterfaceKitSensorImpl(Integer minValue, Integer maxValue) throws PhidgetException {

        _minValue = minValue == null ? 40 : minValue.doubleValue();
        _maxValue = maxValue == null ? 940 : maxValue.doubleValue();
        _interfaceKit = new InterfaceKitPhidget();
        // This object is the attach, detach, error and sensor-change listener for its own kit.
        _interfaceKit.addAttachListener(this);
        _interfaceKit.addDetachListener(this);
        _interfaceKit.addErrorListener(this);
        _interfaceKit.addSensorChangeListener(this);
    }

    @Override
    protected Phidget getPhidget() {
        return _interfaceKit;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        if (isAttached()) {
            try {
                Set<Boolean> ratiometrics = new HashSet<>();
                for (Channel channel : channels) {
                    SensorValueConverter sensorValueConverter;
                    if ("Phidget 1132".equals(channel.getProbeType())) {
                        sensorValueConverter = new Phidget1132ValueConverter();
                    } else if ("Phidget 1136".equals(channel.getProbeType())) {
                        sensorValueConverter = new Phidget1136ValueConverter();
                    } else if ("Phidget 1138".equals(channel.getProbeType())) {
                        if (_minValue == null && _maxValue == null) {
                            sensorValueConverter = new Phidget1138ValueConverter();
                        } else {
                            sensorValueConverter = new Phidget1138ValueConverter(_minValue, _maxValue);
                        }
                    } else  if ("Percentage".equals(channel.getProbeType())) {
                        sensorValueConverter = new PercentageValueConverter();
                    } else {
                        throw new IllegalArgumentException("Unkown type: " + channel.getProbeType());
                    }

                    ratiometrics.add(sensorValueConverter.isRatiometric());
                    // The kit holds a single ratiometric mode, so the last channel's setting stays
                    // in effect until sensorChanged switches it.
                    _interfaceKit.setRatiometric(sensorValueConverter.isRatiometric());
                    _interfaceKit.setSensorChangeTrigger(channel.getIndex(), sensorValueConverter.getChangeTrigger());
                    _sensorValueConverters.put(channel.getIndex(), sensorValueConverter);
                }
                // True only when the configured converters mix ratiometric and non-ratiometric
                // modes.
                _varyingRatiometric = (ratiometrics.size() > 1);
            } catch (PhidgetException ex) {
                throw new RuntimeException("Error configuring " + InterfaceKitPhidget.class.getSimpleName(), ex);
            }
        }
    }

    @Override
    public void sensorChanged(SensorChangeEvent event) {
        try {
            // An index without a converter fails on convertValue, and the failure is only logged
            // below.
            SensorValueConverter sensorValueConverter = _sensorValueConverters.get(event.getIndex());
            int sensorValue = event.getValue();
            if (_varyingRatiometric) {
                // channels need different ratiometric modes: switch, let it settle, then re-read
                synchronized (this) {
                    _interfaceKit.setRatiometric(sensorValueConverter.isRatiometric());
                    // The lock keeps one channel's switch from landing between another channel's
                    // switch and re-read.
                    Thread.sleep(50);
                    sensorValue = _interfaceKit.getSensorValue(event.getIndex());
                }
            }
            double convertedValue = sensorValueConverter.convertValue(sensorValue);
            if (_log.isTraceEnabled()) {
                _log.trace(String.format("SensorChangeEvent.value %d -> %f", event.getValue(), convertedValue));
            }
            fireSensorValueChanged(event.getIndex(), convertedValue);
        } catch (Exception ex) {
            _log.error("Error reading sensor value", ex);
        }
    }
}
