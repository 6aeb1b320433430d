/*
 * Reads the analog inputs of an InterfaceKit and reports each change as a converted value for its
 * channel index. configure acts only while the device is attached: it picks a SensorValueConverter
 * for each channel from its probe type and records whether the channels need different ratiometric
 * settings. sensorChanged looks up the converter for the event's index, rereads the raw value when
 * settings differ, converts it and calls fireSensorValueChanged. Listeners are registered in the
 * constructor, so events can arrive as soon as the device is opened.
 */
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

public class InterfaceKitSensorImpl extends AbstractPhidgetSensor implements SensorChangeListener {

    private static final Log _log = LogFactory.getLog(InterfaceKitSensorImpl.class);

    private final InterfaceKitPhidget _interfaceKit;

    /**
     * Filled by configure and read by sensorChanged; entries for indexes missing from a later
     * configure call are kept.
     */
    private final Map<Integer, SensorValueConverter> _sensorValueConverters =
        new HashMap<Integer, SensorValueConverter>();

    /**
     * Volatile, so a value written by configure is visible to sensorChanged when the two run on
     * different threads.
     */
    private volatile boolean _varyingRatiometric;

    public InterfaceKitSensorImpl() throws PhidgetException {
        _interfaceKit = new InterfaceKitPhidget();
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
                Set<Boolean> ratiometrics = new HashSet<Boolean>();
                for (Channel channel: channels) {
                    // The raw value must change by 5 before an event fires for this channel.
                    _interfaceKit.setSensorChangeTrigger(channel.getIndex(), 5);

                    SensorValueConverter sensorValueConverter;
                    if ("Phidget 1132".equals(channel.getProbeType())) {
                        sensorValueConverter = new Phidget1132ValueConverter();
                    }
                    else if ("Percentage".equals(channel.getProbeType())) {
                        sensorValueConverter = new PercentageValueConverter();
                    }
                    else {
                        // Unsupported probe types throw IllegalArgumentException, which the catch
                        // below does not handle; channels handled earlier in the loop stay
                        // configured.
                        throw new IllegalArgumentException("Unkown type: " + channel.getProbeType());
                    }
                    ratiometrics.add(sensorValueConverter.isRatiometric());

                    // setRatiometric takes no channel index, so each iteration overwrites the
                    // board-wide setting and the last channel's choice remains.
                    _interfaceKit.setRatiometric(sensorValueConverter.isRatiometric());
                    _sensorValueConverters.put(channel.getIndex(), sensorValueConverter);
                }
                // If one converter reports true and another false, the set holds both values and
                // sensorChanged switches to the reread path; with only one value it uses the event
                // value directly.
                _varyingRatiometric = ratiometrics.size() > 1;
            }
            catch (PhidgetException ex) {
                throw new RuntimeException("Error configuring " + InterfaceKitPhidget.class.getSimpleName(), ex);
            }
        }
    }

    public void sensorChanged(SensorChangeEvent event) {
        try {
            // An index with no converter yields null; the resulting NullPointerException is caught
            // and logged below, and no value is fired.
            SensorValueConverter sensorValueConverter =
                _sensorValueConverters.get(event.getIndex());

            int sensorValue = event.getValue();

            if (_varyingRatiometric) {
                // Switch the ratiometric setting for this channel and give it time to take effect
                // before reading the sensor value again
                synchronized (this) {
                    // Synchronizing on this stops two events from interleaving, so one channel's
                    // reread cannot happen after another channel's switch.
                    _interfaceKit.setRatiometric(sensorValueConverter.isRatiometric());
                    Thread.sleep(50);
                    sensorValue = _interfaceKit.getSensorValue(event.getIndex());
                }
            }

            // When switching is active, the converted value comes from the reread raw value;
            // event.getValue() is then used only in the trace message.
            double convertedValue = sensorValueConverter.convertValue(sensorValue);

            if (_log.isTraceEnabled())
                _log.trace(String.format("SensorChangeEvent.value %d -> %f",
                    event.getValue(), convertedValue));

            fireSensorValueChanged(event.getIndex(), convertedValue);
        }
        catch (Exception ex) {
            _log.error("Error reading sensor value", ex);
        }
    }

}
