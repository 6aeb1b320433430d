/*
 * Supplies a single Center301Source on the configured serial port with two channels, reporting
 * Celsius for measure names ending in Temperature with at least one character before it, and no
 * unit otherwise.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class CenterSourceFactory extends SerialSourceFactory {
  @Override
  public int getChannelCount() {
    return 2;
  }

  @Override
  public Unit getUnit(String measureName) {
    if (measureName.matches(".+Temperature")) {
      return Unit.CELSIUS;
    }
    return null;
  }

  @Override
  public MeasurementSource[] getMeasurementSources() throws IOException {
    return new MeasurementSource[] { new Center301Source(this, _serialPortName) };
  }
}
