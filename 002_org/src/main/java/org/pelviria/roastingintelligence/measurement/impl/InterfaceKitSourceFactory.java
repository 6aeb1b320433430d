/*
 * Factory for a generic Phidget InterfaceKit source with eight channels and the types "Percentage"
 * and "Phidget 1132". It reports "gas" and "airflow" in percent and wraps a new
 * InterfaceKitSensorImpl in a SensorSource.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.phidgets.PhidgetException;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.sensor.impl.InterfaceKitSensorImpl;

public class InterfaceKitSourceFactory extends PhidgetSourceFactory {
  public static final String PERCENTAGE = "Percentage";
  public static final String PHIDGET_1132 = "Phidget 1132";

  @Override
  public int getChannelCount() {
    return 8;
  }

  @Override
  public String[] getTypes() {
    return new String[]{ PERCENTAGE, PHIDGET_1132 };
  }

  @Override
  public Unit getUnit(String measureName) {
    if (measureName.equals("gas") || measureName.equals("airflow")) {
      return Unit.PERCENT;
    } else {
      // Any other measure name has no unit, and a null name throws NullPointerException.
      return null;
    }
  }

  @Override
  public MeasurementSource[] getMeasurementSources() throws IOException {
    try {
      return new MeasurementSource[]{ new SensorSource(this, new InterfaceKitSensorImpl()) };
    } catch (PhidgetException ex) {
      // The Phidget error raised while creating the sensor is rethrown as an IOException, keeping
      // the original as its cause.
      throw new IOException("Error instantiating " + InterfaceKitSensorImpl.class.getName(), ex);
    }
  }
}
