/*
 * Supplies a four-channel bridge input source measuring Pt100 or Pt1000 RTD temperatures.
 * getMeasurementSources() uses the Phidget22-based source when that library is found and otherwise
 * falls back to a generic sensor source wrapping an RTD sensor.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.sensor.impl.RtdSensorImpl;

public class BridgePhidgetSourceFactory extends Phidget22SourceFactory {

    @Override
    public int getChannelCount() {
        return 4;
    }

    @Override
    public String[] getTypes(String measureName) {
        return new String[] {"Pt100","Pt1000"};
    }

    @Override
    public Unit getUnit(String measureName) {
        // At least one character must come before "Temperature": "beanTemperature" is Celsius,
        // while "Temperature" alone gets null.
        if (measureName.matches(".+Temperature")) {
            return Unit.CELSIUS;
        } else {
            return null;
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Any failure while building the source is rethrown as an IOException with the cause kept.
        try {
            MeasurementSource source = (isPhidget22LibraryFound()) ? new Phidget1046Source(this) : new SensorSource(this, new RtdSensorImpl());
            return new MeasurementSource[] {source};
        } catch (Exception ex) {
            throw new IOException("Error instantiating MeasurementSources", ex);
        }
    }
}
