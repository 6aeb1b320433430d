/*
 * Reads a gas-pressure sensor and two airflow switch inputs from a Phidget InterfaceKit and
 * reports them as "gas" and "airflow" percentages. configure sets the board's ratiometric mode
 * from the gas converter and a data rate on the three inputs used. getValues reads raw values,
 * converts gas through the converter and maps the two switch states to 100, 50 or 0. Both methods
 * do nothing unless isReady() holds, and both use the _interfaceKit inherited from the superclass.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidgets.InterfaceKitPhidget;
import com.phidgets.PhidgetException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;

public class DiedrichGasAirflowSource extends AbstractInterfaceKitSource {
  private static final Log _log = LogFactory.getLog(DiedrichGasAirflowSource.class);
  private static final int GAS_CHANNEL = 0;
  private static final int AIR100_CHANNEL = 1;
  private static final int AIR0_CHANNEL = 3;
  /**
   * Only these inputs get a data rate; input 2 is never configured or read.
   */
  private static final int[] CHANNELS = {GAS_CHANNEL, AIR100_CHANNEL, AIR0_CHANNEL};

  private final SensorValueConverter _gasValueConverter;

  public DiedrichGasAirflowSource(MeasurementSourceFactory factory, SensorValueConverter gasValueConverter) throws IOException {
    super(factory);
    _gasValueConverter = gasValueConverter;
  }

  @Override
  public void configure(Collection<Channel> channels) {
    if (isReady()) {
      try {
        // Ratiometric mode must match what the gas converter expects, or convertValue would
        // interpret raw readings against the wrong reference.
        _interfaceKit.setRatiometric(_gasValueConverter.isRatiometric());

        for (int index : CHANNELS) {
          _interfaceKit.setDataRate(index, 1000);
        }
      } catch (PhidgetException ex) {
        throw new RuntimeException("Error configuring " + InterfaceKitPhidget.class.getSimpleName(), ex);
      }
    }
  }

  @Override
  public Map<String, Double> getValues() {
    if (isReady()) {
      try {
        int channel0 = _interfaceKit.getSensorValue(0);
        int channel1 = _interfaceKit.getSensorValue(1);
        int channel3 = _interfaceKit.getSensorValue(3);
        double gas = _gasValueConverter.convertValue(channel0);
        // A raw reading above 500 counts as the switch being on; 500 itself counts as off.
        boolean air100 = channel1 > 500;
        boolean air0 = channel3 > 500;
        Integer air = null;
        // Mapping: input 1 on and input 3 off gives 100, both off gives 50, only input 3 on gives
        // 0. Both on is contradictory, so it logs a warning and leaves air null.
        if (air100 && !air0) {
          air = 100;
        } else if (!air100 && !air0) {
          air = 50;
        } else if (!air100 && air0) {
          air = 0;
        } else {
          _log.warn(String.format("Inconsistent sensor state: channel1=%d and channel3=%d", channel1, channel3));
        }

        Map<String, Double> values = new HashMap<String, Double>();
        values.put("gas", gas);

        // When the switch state is inconsistent, the map carries only "gas" and the "airflow" key
        // is absent rather than zero.
        if (air != null) {
          values.put("airflow", (double) air);
        }

        return values;
      } catch (PhidgetException ex) {
        // A read failure is logged and falls through to the empty map below, so callers get no
        // partial values.
        _log.error("Error reading values", ex);
      }
    }

    return Collections.emptyMap();
  }
}
