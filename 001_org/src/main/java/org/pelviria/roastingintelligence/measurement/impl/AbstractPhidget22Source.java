package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.RTDType;
import com.phidget22.RTDWireSetup;
import com.phidget22.ThermocoupleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.TemperatureSensorPhidget22;

/**
 * Base for Phidget22 sources: one sensor per configured channel, keyed by channel index, plus
 * fixed sensors reported under their own measure name (e.g. the board temperature). Opens the
 * channels locally or, with a host, through the Phidget network server.
 */
public abstract class AbstractPhidget22Source extends AbstractMeasurementSource implements SensorPhidget22.Listener {
    private static final Log _log = LogFactory.getLog(AbstractPhidget22Source.class);

    protected static final String PROBE_PT100 = "Pt100";
    protected static final String PROBE_PT1000 = "Pt1000";

    /** Null opens locally attached devices. */
    protected final String _host;
    protected final Integer _port;
    protected final PhidgetDeviceDetector _deviceDetector;

    protected final Map<Integer, SensorPhidget22> _sensors = new ConcurrentHashMap<Integer, SensorPhidget22>();
    private final Map<String, SensorPhidget22> _namedSensors = new ConcurrentHashMap<String, SensorPhidget22>();
    private final Map<Integer, Channel> _channels = new LinkedHashMap<Integer, Channel>();
    private volatile boolean _open;

    public AbstractPhidget22Source(MeasurementSourceFactory factory) {
        this(factory, null, null, null);
    }

    public AbstractPhidget22Source(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
        super(factory);
        _host = host;
        _port = port;
        _deviceDetector = deviceDetector;
    }

    /**
     * Builds the sensor of a channel, or null when the channel gets none.
     */
    protected abstract SensorPhidget22 createSensor(Channel channel) throws PhidgetException;

    /**
     * Adds a sensor that belongs to no channel; its value is reported under the given measure
     * name.
     */
    protected void addNamedSensor(String measureName, SensorPhidget22 sensor) {
        sensor.setListener(this);
        _namedSensors.put(measureName, sensor);
        if (_open) {
            openSensor(sensor);
        }
    }

    /**
     * Keeps the sensor of a channel whose probe type is unchanged and builds a new one otherwise.
     * Sensors of channels no longer configured are closed.
     */
    @Override
    public synchronized void configure(Collection<Channel> channels) {
        Map<Integer, Channel> previous = new LinkedHashMap<Integer, Channel>(_channels);
        _channels.clear();
        for (Channel channel : channels) {
            if (!channel.isActive()) {
                continue;
            }
            _log.info("Configuring " + channel.toString());
            _channels.put(channel.getIndex(), channel.clone());
        }
        for (Integer index : new ArrayList<Integer>(_sensors.keySet())) {
            Channel channel = _channels.get(index);
            Channel old = previous.get(index);
            if (channel == null || old == null || !String.valueOf(channel.getProbeType()).equals(String.valueOf(old.getProbeType()))) {
                _sensors.remove(index).close();
            }
        }
        for (Channel channel : _channels.values()) {
            if (_sensors.containsKey(channel.getIndex())) {
                continue;
            }
            try {
                SensorPhidget22 sensor = createSensor(channel);
                if (sensor != null) {
                    sensor.setListener(this);
                    _sensors.put(channel.getIndex(), sensor);
                    if (_open) {
                        openSensor(sensor);
                    }
                }
            } catch (PhidgetException ex) {
                _log.error("Error creating sensor for " + channel.toString(), ex);
            }
        }
    }

    private void openSensor(SensorPhidget22 sensor) {
        try {
            sensor.open();
        } catch (PhidgetException ex) {
            // One failing channel does not keep the others from opening.
            _log.error("Error opening " + sensor.getPhidgetName(), ex);
        }
    }

    private List<SensorPhidget22> getAllSensors() {
        List<SensorPhidget22> sensors = new ArrayList<SensorPhidget22>(_sensors.values());
        sensors.addAll(_namedSensors.values());
        return sensors;
    }

    @Override
    public synchronized void open() {
        _open = true;
        for (SensorPhidget22 sensor : getAllSensors()) {
            openSensor(sensor);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        _open = false;
        for (SensorPhidget22 sensor : getAllSensors()) {
            sensor.close();
        }
    }

    /**
     * Ready as soon as any one sensor is attached.
     */
    @Override
    public boolean isReady() {
        for (SensorPhidget22 sensor : getAllSensors()) {
            if (sensor.isAttached()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // Channels without a reading yet are left out.
        Map<String, Double> values = new LinkedHashMap<String, Double>();
        for (Channel channel : _channels.values()) {
            SensorPhidget22 sensor = _sensors.get(channel.getIndex());
            Double value = sensor != null ? sensor.getValue() : null;
            if (value != null) {
                values.put(channel.getName(), value);
            }
        }
        for (Map.Entry<String, SensorPhidget22> entry : _namedSensors.entrySet()) {
            Double value = entry.getValue().getValue();
            if (value != null) {
                values.put(entry.getKey(), value);
            }
        }
        return values;
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public void sensorAttached(SensorPhidget22 sensor) {
        fireStatusChanged();
    }

    @Override
    public void sensorDetached(SensorPhidget22 sensor) {
        fireStatusChanged();
    }

    /**
     * Temperature sensor that applies the probe type on every attach: thermocouple K, J, E or T,
     * or RTD Pt100 or Pt1000 with the given wiring (null keeps the device's). A null probe type
     * applies nothing, e.g. for the board temperature.
     */
    protected SensorPhidget22 createTemperatureSensor(int index, boolean isVintDevice, Integer hubPort, final String probeType,
            final RTDWireSetup wireSetup) throws PhidgetException {
        // Unsupported probe types fail here rather than on attach.
        final ThermocoupleType thermocoupleType = probeType == null || isRtd(probeType) ? null : getThermocoupleType(probeType);
        return new TemperatureSensorPhidget22(index, isVintDevice, hubPort, _host, _port) {
            @Override
            public void configure() throws PhidgetException {
                super.configure();
                if (thermocoupleType != null) {
                    _phidget.setThermocoupleType(thermocoupleType);
                } else if (probeType != null) {
                    _phidget.setRTDType(PROBE_PT1000.equalsIgnoreCase(probeType) ? RTDType.PT1000 : RTDType.PT100);
                    if (wireSetup != null) {
                        _phidget.setRTDWireSetup(wireSetup);
                    }
                }
            }
        };
    }

    private static boolean isRtd(String probeType) {
        return PROBE_PT100.equalsIgnoreCase(probeType) || PROBE_PT1000.equalsIgnoreCase(probeType);
    }

    static ThermocoupleType getThermocoupleType(String probeType) {
        switch (probeType) {
            case "K":
                return ThermocoupleType.K;
            case "J":
                return ThermocoupleType.J;
            case "E":
                return ThermocoupleType.E;
            case "T":
                return ThermocoupleType.T;
            default:
                throw new IllegalArgumentException("Probe type not supported: " + probeType);
        }
    }
}
