/*
 * Reads gas, airflow and drum speed from three analog inputs of a Phidget interface kit through
 * the older Phidget library. A map from (measurement name, input index) to a converter drives both
 * methods: configure sets up each listed input, and getValues reads each raw sensor value and
 * converts it. The interface kit comes from the parent class and must be ready before either
 * method does anything.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidgets.InterfaceKitPhidget;
import com.phidgets.PhidgetException;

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
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.DiedrichDrumSpeedConverter;
import org.pelviria.roastingintelligence.sensor.impl.PercentageValueConverter;

public class DiedrichCrSeriesSource extends AbstractInterfaceKitSource {

    private static final Log _log = LogFactory.getLog(DiedrichCrSeriesSource.class);

    private static final int CR_GAS_CHANNEL = 1;
    private static final int CR_AIR_CHANNEL = 2;
    private static final int CR_DRUM_SPEED_CHANNEL = 3;

    /**
     * Each key pairs a reported name with the kit input it is read from. Insertion order in the
     * LinkedHashMap fixes the order in which inputs are configured and read.
     */
    private final Map<Pair<String, Integer>, SensorValueConverter> _converters = new LinkedHashMap<Pair<String, Integer>, SensorValueConverter>();

    public DiedrichCrSeriesSource(MeasurementSourceFactory factory) throws IOException {
        super(factory);
        _converters.put(new ImmutablePair<String, Integer>("gas", CR_GAS_CHANNEL), new PercentageValueConverter());
        _converters.put(new ImmutablePair<String, Integer>("airflow", CR_AIR_CHANNEL), new PercentageValueConverter());
        // Drum speed uses its own converter, while gas and airflow are both scaled as percentages.
        _converters.put(new ImmutablePair<String, Integer>("drumSpeed", CR_DRUM_SPEED_CHANNEL), new DiedrichDrumSpeedConverter());
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // The channels argument is not used; the inputs come from the converter map. If the kit is
        // not ready nothing is configured, so this call takes effect only once the kit is ready.
        if (isReady()) {
            try {
                _interfaceKit.setRatiometric(true);
                for (Pair<String, Integer> channel : _converters.keySet()) {
                    _interfaceKit.setDataRate(channel.getRight(), 1000);
                }
            } catch (PhidgetException ex) {
                // Configuration errors are rethrown unchecked, whereas read errors are only
                // logged.
                throw new RuntimeException("Error configuring " + InterfaceKitPhidget.class.getSimpleName(), ex);
            }
        }
    }

    @Override
    public Map<String, Double> getValues() {

        if (isReady()) {
            try {
                // A failure on any input discards the values already read, and the method returns
                // an empty map rather than a partial one.
                Map<String, Double> values = new HashMap<String, Double>();
                for (Map.Entry<Pair<String, Integer>, SensorValueConverter> channel : _converters.entrySet()) {
                    int sensorValue = _interfaceKit.getSensorValue(channel.getKey().getRight());
                    SensorValueConverter converter = channel.getValue();
                    double value = converter.convertValue(sensorValue);

                    values.put(channel.getKey().getLeft(), value);
                }
                return values;
            } catch (PhidgetException ex) {
                _log.error("Error reading values", ex);
            }
        }
        return Collections.emptyMap();
    }

}
