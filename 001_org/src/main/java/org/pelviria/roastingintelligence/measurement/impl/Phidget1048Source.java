/*
 * Builds a Phidget22 source for a 1048 thermocouple board. Each configured channel becomes a
 * temperature sensor on its index with that channel's probe type, and the board temperature is
 * added under a fixed name.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;

/**
 * Four thermocouple inputs of a 1048 board, plus its board temperature as ambient temperature.
 */
public class Phidget1048Source extends AbstractPhidget22Source {
    private static final Log _log = LogFactory.getLog(Phidget1048Source.class);

    /**
     * Index of the board temperature sensor, after thermocouple inputs 0 to 3.
     */
    private static final int AMBIENT_CHANNEL = 4;

    public Phidget1048Source(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
        super(factory, null, null, deviceDetector);
        try {
            addNamedSensor("ambientTemperature", createTemperatureSensor(AMBIENT_CHANNEL, false, null, null, null));
        } catch (PhidgetException ex) {
            // Only logged, so the thermocouples still work without an ambient value.
            _log.error("Error creating board temperature sensor", ex);
        }
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        return createTemperatureSensor(channel.getIndex(), false, null, channel.getProbeType(), null);
    }
}
