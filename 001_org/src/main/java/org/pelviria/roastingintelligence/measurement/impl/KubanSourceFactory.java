/*
 * Describes a Kuban roaster reached over the network: it supplies a default IP address, maps
 * measurement names to units and creates a single KubanSource bound to this factory's resolved
 * address.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * Kuban NetworkSourceFactory implementation.
 */
public class KubanSourceFactory extends NetworkSourceFactory {

	@Override
	protected String getDefaultIpAddress() {
		return "192.168.2.10";
	}

	@Override
	public Unit getUnit(String measureName) {
		// Temperatures are Celsius, and the gas, airflow and drum speed readings and controls are
		// percentages; any other name, null included, falls through to null.
		if ("beanTemperature".equals(measureName)
				|| "exhaustTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		} else if ("gas".equals(measureName)
				|| "gasControl".equals(measureName)
				|| "airflow".equals(measureName)
				|| "airflowControl".equals(measureName)
				|| "drumSpeed".equals(measureName)) {
			return Unit.PERCENT;
		} else {
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		return new MeasurementSource[] {
				new KubanSource(this, _inetAddress) 
		};
	}

}
