/*
 * Adapts a generic sensor source to a Mill City board. Named channels are mapped onto fixed
 * thermocouple inputs, and readings are converted out of Celsius when another temperature unit is
 * configured. configure forwards only the recognised channels to the superclass, and getValues
 * post-processes what the superclass returns.
 */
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
import org.pelviria.roastingintelligence.sensor.Sensor;

public class MillCitySensorSource extends SensorSource {
  private final Unit _temperatureUnit;
  private final MillCityVersion _millCityVersion;

  MillCitySensorSource(MeasurementSourceFactory factory, Sensor sensor, Unit unit, MillCityVersion version) {
    super(factory, sensor);
    _temperatureUnit = unit;
    _millCityVersion = version;
  }

  @Override
  public void configure(Collection<Channel> channels) {
    // Only these copies reach the sensor, so a channel with any other name is not configured on
    // the board.
    Set<Channel> millCityChannels = new LinkedHashSet<Channel>();

    for (Channel channel : channels) {
      if (channel.getName().equals("beanTemperature")) {
        // Working on a clone keeps the caller's channel free of the Mill City input index and
        // probe type.
        Channel millCityChannel = channel.clone();
        millCityChannel.setIndex(0);
        millCityChannel.setProbeType("K");
        millCityChannels.add(millCityChannel);
      } else if (channel.getName().equals("exhaustTemperature") && _millCityVersion != MillCityVersion.VERSION3) {
        Channel millCityChannel = channel.clone();
        millCityChannel.setIndex(1);
        millCityChannel.setProbeType("K");
        millCityChannels.add(millCityChannel);
      } else if (channel.getName().equals("inletTemperature") && _millCityVersion != MillCityVersion.VERSION3) {
        Channel millCityChannel = channel.clone();
        millCityChannel.setIndex(2);
        millCityChannel.setProbeType("K");
        millCityChannels.add(millCityChannel);
      }
    }

    super.configure(millCityChannels);
  }

  @Override
  public Map<String, Double> getValues() {
    // Readings from the superclass are in Celsius and are returned unchanged when Celsius is
    // configured.
    if (_temperatureUnit.equals(Unit.CELSIUS)) {
      return super.getValues();
    } else {
      // Any configured unit other than Celsius is treated as Fahrenheit, and each entry of the
      // returned map is overwritten in place.
      Map<String, Double> values = super.getValues();
      for (Map.Entry<String, Double> entry : values.entrySet()) {
        entry.setValue(Unit.FAHRENHEIT.from(BigDecimal.valueOf(entry.getValue()), Unit.CELSIUS).doubleValue());
      }
      return values;
    }
  }
}
