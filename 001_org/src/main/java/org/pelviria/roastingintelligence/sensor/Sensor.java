package org.pelviria.roastingintelligence.sensor;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * A device that delivers values per input index and tells its listeners about attach, detach,
 * errors and new values.
 */
public interface Sensor {

    /**
     * Receives the events of a sensor.
     */
    interface SensorListener {
        void sensorAttached(Sensor sensor);

        void sensorDetached(Sensor sensor);

        void sensorError(Sensor sensor, Exception ex);

        void sensorValueChanged(Sensor sensor, int index, double value);
    }

    void addSensorListener(SensorListener listener);

    void open() throws IOException;

    void close() throws IOException;

    boolean isAttached();

    /**
     * Applies the channels to the device; does nothing while the device is not attached.
     */
    void configure(Collection<Channel> channels);

    /**
     * Null when the sensor has no ambient reading.
     */
    Double getAmbientTemperature();
}
