/*
 * Network factory for the Modbus roaster source: it supplies a default address, maps the measure
 * names RceSource produces to units, and builds one RceSource for the inherited _inetAddress.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class RceSourceFactory extends NetworkSourceFactory {

	@Override
	public String getDefaultIpAddress() {
		return "192.168.1.100";
	}

	@Override
	public int getChannelCount() {
		return 0;
	}

	@Override
	public String[] getTypes() {
		return new String[] { "Default" };
	}

	@Override
	public Unit getUnit(String measureName) {
		// The two control fields share the percent unit with gas and airflow; drumSpeed is the
		// only RPM measure, and unknown names give null.
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		} else if ("gas".equals(measureName) || "airflow".equals(measureName) || "gasControl".equals(measureName) || "airflowControl".equals(measureName)) {
			return Unit.PERCENT;
		} else if ("drumSpeed".equals(measureName)) {
			return Unit.RPM;
		} else {
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			return new MeasurementSource[] { new RceSource(this, _inetAddress) };
		} catch (Exception ex) {
			throw new IOException("Error initializing measurement source " + RceSource.class.getSimpleName());
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
