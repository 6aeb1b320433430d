/*
 * Adapts a listener-driven sensor to the polled source interface. The constructor registers the
 * source as listener, so readings arrive through sensorValueChanged and are stored by input index.
 * configure records the channels and forwards them to the sensor, and getValues maps the stored
 * readings to channel names. Attach events reapply the configuration and detach events drop all
 * readings, each followed by a status change.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.Sensor;

/**
 * Source backed by one sensor. It keeps the latest value per input index from the sensor's events
 * and reports them under the names of the configured channels, plus the sensor's ambient
 * temperature when it has one.
 */
public class SensorSource extends AbstractMeasurementSource implements Sensor.SensorListener {
    private static final Log _log = LogFactory.getLog(SensorSource.class);

    private final Sensor _sensor;
    /**
     * Keyed by input index, so of two channels on the same index only the later one is kept; the
     * stored copies keep later changes to the caller's channels out.
     */
    private final Map<Integer, Channel> _channels = new LinkedHashMap<Integer, Channel>();
    /**
     * Written from sensor events without the source lock, hence the concurrent map; readings for
     * indexes without a channel are kept but never reported.
     */
    private final Map<Integer, Double> _values = new ConcurrentHashMap<Integer, Double>();

    public SensorSource(MeasurementSourceFactory factory, Sensor sensor) {
        super(factory);
        _sensor = sensor;
        _sensor.addSensorListener(this);
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        _channels.clear();
        for (Channel channel : channels) {
            _log.info("Configuring " + channel.toString());
            _channels.put(channel.getIndex(), channel.clone());
        }
        _sensor.configure(channels);
    }

    @Override
    public void open() {
        try {
            _sensor.open();
        } catch (IOException ex) {
            // The IOException is rethrown unchecked because open declares none.
            throw new RuntimeException("Error opening " + _sensor.getClass().getSimpleName(), ex);
        }
    }

    @Override
    public void close() throws IOException {
        _sensor.close();
    }

    @Override
    public boolean isReady() {
        return _sensor.isAttached();
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // Inactive channels and channels without a reading yet are left out.
        Map<String, Double> values = new LinkedHashMap<String, Double>();
        for (Channel channel : _channels.values()) {
            Double value = _values.get(channel.getIndex());
            if (channel.isActive() && value != null) {
                values.put(channel.getName(), value);
            }
        }
        // The ambient value is added last, so it replaces a channel also named
        // "ambientTemperature".
        Double ambient = _sensor.getAmbientTemperature();
        if (ambient != null) {
            values.put("ambientTemperature", ambient);
        }
        return values;
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public void sensorAttached(Sensor sensor) {
        // The sensor only takes its configuration while attached, so it is applied on every
        // attach.
        Collection<Channel> channels;
        synchronized (this) {
            // The channels are copied under the lock, and the sensor is configured outside it.
            channels = new ArrayList<Channel>(_channels.values());
        }
        _sensor.configure(channels);
        fireStatusChanged();
    }

    @Override
    public void sensorDetached(Sensor sensor) {
        // Clearing keeps readings from before a detach from being reported after a reattach until
        // new events arrive.
        _values.clear();
        fireStatusChanged();
    }

    @Override
    public void sensorError(Sensor sensor, Exception ex) {
        _log.error("Error of " + sensor.getClass().getSimpleName(), ex);
    }

    @Override
    public void sensorValueChanged(Sensor sensor, int index, double value) {
        _values.put(index, value);
    }
}
