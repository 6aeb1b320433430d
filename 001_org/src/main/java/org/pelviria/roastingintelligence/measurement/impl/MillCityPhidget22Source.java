package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.MillCitySourceFactory.MillCityVersion;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Phidget22 variant of the Mill City thermocouple source: bean, exhaust and inlet temperature on
 * inputs 0, 1 and 2 of the 1048 as type K probes (VERSION3 has the bean probe only), reported in
 * the configured temperature unit.
 */
public class MillCityPhidget22Source extends Phidget1048Source {
    private final Unit _temperatureUnit;
    private final MillCityVersion _millCityVersion;

    MillCityPhidget22Source(MeasurementSourceFactory factory, Unit unit, MillCityVersion version) {
        super(factory, null);
        _temperatureUnit = unit;
        _millCityVersion = version;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        Set<Channel> millCityChannels = new LinkedHashSet<Channel>();

        for (Channel channel : channels) {
            int index;
            if (channel.getName().equals("beanTemperature")) {
                index = 0;
            } else if (channel.getName().equals("exhaustTemperature") && _millCityVersion != MillCityVersion.VERSION3) {
                index = 1;
            } else if (channel.getName().equals("inletTemperature") && _millCityVersion != MillCityVersion.VERSION3) {
                index = 2;
            } else {
                continue;
            }
            Channel millCityChannel = channel.clone();
            millCityChannel.setIndex(index);
            millCityChannel.setProbeType("K");
            millCityChannels.add(millCityChannel);
        }

        super.configure(millCityChannels);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // Readings are Celsius; for any other unit every value is converted to Fahrenheit.
        Map<String, Double> values = super.getValues();
        if (!_temperatureUnit.equals(Unit.CELSIUS)) {
            for (Map.Entry<String, Double> entry : values.entrySet()) {
                entry.setValue(Unit.FAHRENHEIT.from(BigDecimal.valueOf(entry.getValue()), Unit.CELSIUS).doubleValue());
            }
        }
        return values;
    }
}
