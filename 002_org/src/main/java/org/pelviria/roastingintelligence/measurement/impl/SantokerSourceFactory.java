/*
 * Serial factory that reports Celsius for bean and exhaust temperature and builds one
 * SantokerSource on the port chosen in the inherited setup.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class SantokerSourceFactory extends SerialSourceFactory {

	@Override
	public Unit getUnit(String measureName) {
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		} else {
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		// _serialPort is still null if setup has not run.
		return new MeasurementSource[] { new SantokerSource(this, _serialPort) };
	}

}
