/*
 * Phidget factory for four temperature channels with types K, J, E and T. At build time it chooses
 * between a Phidget22-based source and a sensor-based fallback.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.sensor.impl.TemperatureSensorImpl;

public class TemperaturePhidgetSourceFactory extends Phidget22SourceFactory {

	@Override
	public int getChannelCount() {
		return 4;
	}

	@Override
	public String[] getTypes() {
		return new String[] { "K", "J", "E", "T" };
	}

	@Override
	public Unit getUnit(String measureName) {
		// Matches names ending in Temperature with at least one character before it:
		// beanTemperature matches, Temperature alone does not.
		if (measureName.matches(".+Temperature")) {
			return Unit.CELSIUS;
		} else {
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			// Any construction error is wrapped in an IOException, with the cause kept.
			MeasurementSource source = isPhidget22LibraryFound() ? new Phidget1048Source(this) : new SensorSource(this, new TemperatureSensorImpl());
			return new MeasurementSource[] { source };
		} catch (Exception ex) {
			throw new IOException("Error instantiating MeasurementSources", ex);
		}
	}

}
