/*
 * Creates the source for a four-channel thermocouple device. It uses the Phidget1048 hardware
 * source when the Phidget22 library is found and otherwise falls back to a simulated temperature
 * sensor.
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
	public String[] getTypes(String measureName) {
		return new String[] {"K", "J", "E", "T"};
	}
	
	@Override
	public Unit getUnit(String measureName) {
		// The pattern needs at least one character before "Temperature", so "beanTemperature" gets
		// Celsius while a bare "Temperature" gets null.
		return measureName.matches(".+Temperature") ? Unit.CELSIUS : null;
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			// Use real hardware if available
			MeasurementSource source = isPhidget22LibraryFound() ? new Phidget1048Source(this, getDeviceDetector()) : new SensorSource(this, new TemperatureSensorImpl());
			return new MeasurementSource[] {source};
		} catch (Exception ex) {
			// Wraps any construction failure in an IOException so callers only have to handle one
			// exception type.
			throw new IOException("Error instantiating MeasurementSources", ex);
		}
	}
}
