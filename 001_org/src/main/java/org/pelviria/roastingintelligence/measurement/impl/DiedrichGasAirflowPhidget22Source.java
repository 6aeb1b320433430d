package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioSensorType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;

/**
 * Phidget22 variant of the Diedrich gas and airflow source: gas from voltage ratio input 0 and a
 * three-position airflow setting from inputs 1 and 3. All inputs are fixed, and the configured
 * channels are ignored.
 */
public class DiedrichGasAirflowPhidget22Source extends AbstractPhidget22Source {
    private static final Log _log = LogFactory.getLog(DiedrichGasAirflowPhidget22Source.class);

    private static final int GAS_CHANNEL = 0;
    private static final int AIR100_CHANNEL = 1;
    private static final int AIR0_CHANNEL = 3;
    private static final int[] CHANNELS = { GAS_CHANNEL, AIR100_CHANNEL, AIR0_CHANNEL };
    private static final int DATA_INTERVAL = 1000;

    private static final double MAX_VOLTAGE_RATIO = 1.0;

    private final SensorValueConverter _gasValueConverter;

    public DiedrichGasAirflowPhidget22Source(MeasurementSourceFactory factory, SensorValueConverter gasValueConverter) {
        super(factory);
        _gasValueConverter = gasValueConverter;

        // A channel whose sensor cannot be created is only logged.
        for (int index : CHANNELS) {
            try {
                SensorPhidget22 sensor = new VoltageRatioInputSensorPhidget22(index, false, VoltageRatioSensorType.VOLTAGE_RATIO,
                        DATA_INTERVAL, _host, _port);
                _sensors.put(index, sensor);
                sensor.setListener(this);
            } catch (PhidgetException e) {
                _log.error(String.format("Error creating VoltageRatioInput at channel %d: %s", index, e));
            }
        }
    }

    @Override
    public void configure(Collection<Channel> channels) {
    }

    /**
     * Reading of an input on the 0-1000 scale of the Phidget 21 sensor values, which the
     * converters take; null without a reading.
     */
    private Integer getSensorValue(int index) {
        SensorPhidget22 sensor = _sensors.get(index);
        Double voltageRatio = sensor != null ? sensor.getValue() : null;
        if (voltageRatio == null) {
            return null;
        }
        return DiedrichCrSeriesPhidget22Source.mapToRange(voltageRatio, MAX_VOLTAGE_RATIO,
                DiedrichCrSeriesPhidget22Source.MAX_PHIDGET21_SENSOR_VALUE);
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        Map<String, Double> values = new HashMap<String, Double>();
        Integer channel0 = getSensorValue(GAS_CHANNEL);
        if (channel0 != null) {
            values.put("gas", _gasValueConverter.convertValue(channel0));
        }
        Integer channel1 = getSensorValue(AIR100_CHANNEL);
        Integer channel3 = getSensorValue(AIR0_CHANNEL);
        if (channel1 != null && channel3 != null) {
            // A reading above 500 counts as "on". Input 1 alone gives 100, neither gives 50 and
            // input 3 alone gives 0; both on leaves airflow out.
            boolean air100 = channel1 > 500;
            boolean air0 = channel3 > 500;
            if (air100 && !air0) {
                values.put("airflow", 100.0);
            } else if (!air100 && !air0) {
                values.put("airflow", 50.0);
            } else if (!air100 && air0) {
                values.put("airflow", 0.0);
            } else {
                _log.warn(String.format("Inconsistent sensor state: channel1=%d and channel3=%d", channel1, channel3));
            }
        }
        return values;
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // nothing to do as the sensors are created in the constructor
        return null;
    }
}
