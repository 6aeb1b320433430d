package org.pelviria.roastingintelligence.sensor;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * One Phidget22 channel. It keeps the latest converted reading, which is null until the first
 * reading after attach.
 */
public interface SensorPhidget22 {

    /**
     * Told when the channel attaches or detaches.
     */
    interface Listener {
        void sensorAttached(SensorPhidget22 sensor);

        void sensorDetached(SensorPhidget22 sensor);
    }

    Phidget getPhidget();

    String getPhidgetName();

    /**
     * Addresses the Phidget channel; only possible before open.
     */
    void setChannel(int channel) throws PhidgetException;

    /**
     * Applies the device settings; runs on every attach.
     */
    void configure() throws PhidgetException;

    /**
     * Takes over changed channel settings (e.g. the probe type).
     */
    void configureChannel(Channel channel) throws PhidgetException;

    void setListener(Listener listener);

    void open() throws PhidgetException;

    void close();

    boolean isAttached();

    Double getValue();
}
