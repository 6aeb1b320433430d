/*
 * Configures a voltage-ratio input on a Phidget hub for the gas or airflow channels. It adds
 * minimum and maximum ratio parameters ahead of the inherited hub parameters. setup validates the
 * pair through checkMinMaxValues, and getMeasurementSources passes the pair with the hub settings
 * to a VoltageRatioSource.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class VoltageRatioSourceFactory extends HubSensorSourceFactory {
	private static final String PARAM_MIN_VOLTAGE_RATIO = "minVoltageRatio";
	private static final String PARAM_MAX_VOLTAGE_RATIO = "maxVoltageRatio";
	
	/**
	 * Defaults cover the full ratio range from 0 to 1 until setup replaces them.
	 */
	private Double _minVoltageRatio = 0d;
	private Double _maxVoltageRatio = 1d;
	
	@Override
	public String[] getTypes(String measureName) {
		return new String[] {"Default"};
	}
	
	@Override
	public Unit getUnit(String measureName) {
		// Only "gas" and "airflow" get a percent unit; every other measure returns null.
		return measureName.equals("gas") || measureName.equals("airflow") ? Unit.PERCENT : null;
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>();
		parameters.add(new SourceParameter(PARAM_MIN_VOLTAGE_RATIO, Double.class, _minVoltageRatio != null ? String.valueOf(_minVoltageRatio) : null));
		parameters.add(new SourceParameter(PARAM_MAX_VOLTAGE_RATIO, Double.class, _maxVoltageRatio != null ? String.valueOf(_maxVoltageRatio) : null));
		parameters.addAll(super.getParameters());
		
		return Collections.unmodifiableSet(parameters);
	}
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		// The returned array holds the minimum at index 0 and the maximum at index 1.
		Double[] values = checkMinMaxValues(parameters, PARAM_MIN_VOLTAGE_RATIO, PARAM_MAX_VOLTAGE_RATIO);
		_minVoltageRatio = values[0];
		_maxVoltageRatio = values[1];
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		// The flag is true only when the selected hub is exactly "VINT Hub"; host, port and hub
		// come from the superclass setup.
		return new MeasurementSource[] {new VoltageRatioSource(this, _minVoltageRatio, _maxVoltageRatio, _phidgetHub.equals("VINT Hub"), _host, _port, getDeviceDetector())};
	}
}
