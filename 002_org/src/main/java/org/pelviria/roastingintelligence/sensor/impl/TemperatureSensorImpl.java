/*
 * Reads the thermocouple inputs of a Phidget temperature sensor and forwards each temperature
 * change with its input index. configure acts only while the device is attached: it maps each
 * active channel's probe type letter to a thermocouple type code and sets a fine change trigger.
 * temperatureChanged passes the device's values straight to fireSensorValueChanged. The class also
 * reports the board's ambient temperature and turns read errors into sensor error events.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidgets.Phidget;
import com.phidgets.PhidgetException;
import com.phidgets.TemperatureSensorPhidget;
import com.phidgets.event.TemperatureChangeEvent;
import com.phidgets.event.TemperatureChangeListener;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class TemperatureSensorImpl extends AbstractPhidgetSensor implements TemperatureChangeListener {

    private static final Log _log = LogFactory.getLog(TemperatureSensorImpl.class);

    private static final String SENSOR_NAME = TemperatureSensorPhidget.class.getSimpleName();

    public static final String TYPE_K = "K";

    public static final String TYPE_J = "J";

    public static final String TYPE_E = "E";

    public static final String TYPE_T = "T";

    private final TemperatureSensorPhidget _temperatureSensor;

    /**
     * Maps "K", "J", "E" and "T" to 1 through 4 in that order, the codes passed to
     * setThermocoupleType. Matching is case-sensitive, and any other value, or null, throws
     * IllegalArgumentException.
     */
    static int getPhidgetTemperatureSensorType(String probeType) {
        if (TYPE_K.equals(probeType)) {
            return 1;
        }
        if (TYPE_J.equals(probeType)) {
            return 2;
        }
        if (TYPE_E.equals(probeType)) {
            return 3;
        }
        if (TYPE_T.equals(probeType)) {
            return 4;
        }
        throw new IllegalArgumentException("Probe type not supported: " + probeType);
    }

    public TemperatureSensorImpl() throws IOException {
        // The library version is read and logged before any device object is created.
        String phidgetVersion = TemperatureSensorPhidget.getLibraryVersion();

        _log.info("Using driver " + phidgetVersion);

        try {
            _temperatureSensor = new TemperatureSensorPhidget();
            _temperatureSensor.addAttachListener(this);
            _temperatureSensor.addDetachListener(this);
            _temperatureSensor.addErrorListener(this);
            _temperatureSensor.addTemperatureChangeListener(this);
        }
        catch (PhidgetException ex) {
            throw new IOException("Error instantiating " + getClass().getName(), ex);
        }
    }

    @Override
    protected Phidget getPhidget() {
        return _temperatureSensor;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        if (isAttached()) {
            try {
                int temperatureInputCount = _temperatureSensor.getTemperatureInputCount();

                // Only done when not connected through the webservice
                if (getIpAddress() == null) {
                    // Each input first gets a trigger of half its maximum temperature, so inputs
                    // not set below keep a coarse trigger; a failure on one input is logged and
                    // the loop goes on.
                    for (int i = 0; i < temperatureInputCount; i++) {
                        try {
                            _temperatureSensor.setTemperatureChangeTrigger(i,
                                _temperatureSensor.getTemperatureMax(i) / 2);
                        }
                        catch (PhidgetException ex) {
                            // getTemperatureMax is called again here; if it throws, the outer
                            // catch logs the error and configuration ends.
                            _log.error(String.format("Error setting change trigger for channel %d to %s",
                                i, _temperatureSensor.getTemperatureMax(i) / 2));
                        }
                    }
                }

                for (Channel channel: channels) {
                    int channelIndex = channel.getIndex();

                    // Channels that are inactive or whose index is at or past the input count are
                    // skipped and keep their current trigger.
                    if (temperatureInputCount > channelIndex && channel.isActive()) {
                        _log.info(String.format("Setting channel %d to probe type %s with change trigger %.2f",
                            channelIndex, channel.getProbeType(), 0.1));

                        // An unsupported probe type throws IllegalArgumentException out of
                        // configure and leaves later channels unconfigured, because only
                        // PhidgetException is caught.
                        _temperatureSensor.setThermocoupleType(channelIndex,
                            getPhidgetTemperatureSensorType(channel.getProbeType()));
                        // Replaces the half-maximum trigger for active channels with 0.1, the
                        // value shown in the log message above.
                        _temperatureSensor.setTemperatureChangeTrigger(channelIndex, 0.1);

                    }
                }
            }
            catch (PhidgetException ex) {
                _log.error("Error configuring " + SENSOR_NAME, ex);
            }
        }
    }

    @Override
    public Double getAmbientTemperature() {
        try {
            // A detached device gives null rather than an error.
            if (!_temperatureSensor.isAttached()) {
                return null;
            }

            return _temperatureSensor.getAmbientTemperature();
        }
        catch (PhidgetException ex) {
            // A read failure goes to listeners as a sensor error, and the method returns null.
            fireSensorError(ex);
        }

        return null;
    }

    public void temperatureChanged(TemperatureChangeEvent e) {
        // The device value is forwarded as is, with no conversion step.
        fireSensorValueChanged(e.getIndex(), e.getValue());
    }

}
