package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioSensorType;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.DiedrichDrumSpeedConverter;
import org.pelviria.roastingintelligence.sensor.impl.PercentageValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Phidget22 variant of the CR series source. Gas, airflow and drum speed come from fixed voltage
 * ratio inputs 1-3.
 */
public class DiedrichCrSeriesPhidget22Source extends AbstractPhidget22Source {

    private static final Log _log = LogFactory.getLog(DiedrichCrSeriesPhidget22Source.class);

    private static final int CR_GAS_CHANNEL = 1;
    private static final int CR_AIR_CHANNEL = 2;
    private static final int CR_DRUM_SPEED_CHANNEL = 3;
    private static final int DATA_INTERVAL = 1000;

    private static final double MAX_VOLTAGE_RATIO = 1.0;
    protected static final int MAX_PHIDGET21_SENSOR_VALUE = 1000;

    private final Map<Pair<String, Integer>, SensorValueConverter> _converters = new LinkedHashMap<Pair<String, Integer>, SensorValueConverter>();

    public DiedrichCrSeriesPhidget22Source(MeasurementSourceFactory factory) throws IOException {
        super(factory);

        _converters.put(new ImmutablePair<String, Integer>("gas", CR_GAS_CHANNEL), new PercentageValueConverter());
        _converters.put(new ImmutablePair<String, Integer>("airflow", CR_AIR_CHANNEL), new PercentageValueConverter());
        _converters.put(new ImmutablePair<String, Integer>("drumSpeed", CR_DRUM_SPEED_CHANNEL), new DiedrichDrumSpeedConverter());

        // Sensors are created once here for the fixed channels, so configure and createSensor have
        // nothing to do. A channel whose sensor cannot be created is only logged.
        for (Pair<String, Integer> channel : _converters.keySet()) {
            try {
                final SensorPhidget22 sensor =
                        new VoltageRatioInputSensorPhidget22(channel.getValue(), false, VoltageRatioSensorType.VOLTAGE_RATIO,
                                MAX_PHIDGET21_SENSOR_VALUE, _host, _port);
                _sensors.put(channel.getValue(), sensor);
                sensor.setListener(this);
            } catch (PhidgetException e) {
                _log.error(String.format("Error creating VoltageRatioInput at channel %d: %s", channel.getValue(), e));
            }
        }
    }

    @Override
    public void configure(Collection<Channel> channels) {
    }

    /**
     * Maps the input value onto the given range relative to the highest possible input, rounding half to even.
     * An error is logged if the result exceeds the range.
     * @param originalValue value that needs to be mapped
     * @param maxInput highest possible input.
     * @param range value range of the result e.g. range of sensor value.
     * @return mapped value
     */
    public static int mapToRange(double originalValue, double maxInput, int range) {
        
        // Example: a ratio of 0.4237 with maxInput 1.0 and range 1000 gives 423.7, which rounds to
        // 424. An exact 2.5 would round to 2.
        int sensorValue = (int) MathUtil.roundHalfToEven(originalValue / maxInput * range);

        // Values above range are logged but returned unclamped. Values below zero are not checked.
        if (sensorValue > range) {
            _log.error(String.format("Input higher than expected. Input: %.3f, max Input: %.3f, SensorValue: %d", originalValue, maxInput, sensorValue));
        }

        return sensorValue;
    }

    @Override
    public Map<String, Double> getValues() {

        if (isReady()) {
            try {
                Map<String, Double> values = new HashMap<String, Double>();
                for (Map.Entry<Pair<String, Integer>, SensorValueConverter> channel : _converters.entrySet()) {
                    Double originalValue = _sensors.get(channel.getKey().getRight()).getValue();
                    // A channel with no reading yet is left out of the result rather than reported
                    // as zero.
                    if (originalValue != null) {
                        SensorValueConverter converter = channel.getValue();
                        // Converters take the integer 0-1000 scale, the same scale
                        // DiedrichCrSeriesSource passes on, so the 0-1 voltage ratio is rescaled
                        // first.
                        double value = converter.convertValue(mapToRange(originalValue, MAX_VOLTAGE_RATIO, MAX_PHIDGET21_SENSOR_VALUE));

                        values.put(channel.getKey().getLeft(), value);
                    }
                }
                return values;
            } catch (Exception ex) {
                _log.error("Error reading values", ex);
            }
        }
        return Collections.emptyMap();
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // nothing to do as the sensors are created in the constructor
        return null;
    }
}
