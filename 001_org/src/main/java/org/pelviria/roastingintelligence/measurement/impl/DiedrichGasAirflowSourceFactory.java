/*
 * Builds the Phidget-based gas and airflow source and adds a required gas-pressure option to the
 * parent's parameters. setup reads that option into an enum. getMeasurementSources then maps the
 * enum to a value converter and wraps the converter in a Phidget22 or older-library source, so
 * setup must run first.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.DiedrichValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.DiedrichVoltageValueConverter;

public class DiedrichGasAirflowSourceFactory extends Phidget22SourceFactory {
	/**
	 * Name shared by getParameters and setup.
	 */
	private static final String PARAM_GAS = "diedrichGasPressure";

	public enum DiedrichGas {
		WC6,
		WC7,
		WC11,
		VOLTAGE_DIVIDER
	};

	/**
	 * Null until setup stores a choice.
	 */
	private DiedrichGas _gasPressure;

	@Override
	public int getChannelCount() {
		return 0;
	}

	@Override
	public String[] getTypes(String channel) {
		return new String[] { "Default" };
	}

	@Override
	public Set<SourceParameter> getParameters() {
		// Here the parent parameters come first and the gas option last, in LinkedHashSet order.
		Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
		// The default is the current choice, or null before setup, so the user must pick one the
		// first time.
		SourceParameter paramGas = new SourceParameter(PARAM_GAS, String.class, _gasPressure != null ? _gasPressure.name() : null);
		paramGas.setOptions(new String[] { DiedrichGas.VOLTAGE_DIVIDER.name(), DiedrichGas.WC6.name(), DiedrichGas.WC7.name(), DiedrichGas.WC11.name() });
		parameters.add(paramGas);
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		for (SourceParameter parameter : parameters) {
			if (PARAM_GAS.equals(parameter.getName())) {
				String paramGas = parameter.getValue();

				// A blank or missing value is rejected; an unknown name makes valueOf throw
				// IllegalArgumentException.
				if (paramGas == null || paramGas.trim().length() == 0) {
					throw new IllegalArgumentException("Maximum gas pressure required!");
				}

				_gasPressure = DiedrichGas.valueOf(paramGas);
			}
		}
	}

	@Override
	public Unit getUnit(String measureName) {
		// measureName must not be null; any name other than gas or airflow gets null.
		if (measureName.equals("gas") || measureName.equals("airflow")) {
			return Unit.PERCENT;
		} else {
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		SensorValueConverter converter;
		// A switch on a null enum throws NullPointerException, so calling this before setup fails
		// here. The default branch is reached only by a constant that has no case.
		switch (_gasPressure) {
			case VOLTAGE_DIVIDER: {
				converter = new DiedrichVoltageValueConverter();
				break;
			}
			case WC6: {
				// Each pressure option maps to a fixed factor given to the same converter class;
				// the voltage-divider option uses a converter that takes no factor.
				converter = new DiedrichValueConverter(1.7);
				break;
			}
			case WC7: {
				converter = new DiedrichValueConverter(1.9);
				break;
			}
			case WC11: {
				converter = new DiedrichValueConverter(3.1);
				break;
			}
			default: {
				throw new IllegalStateException("No maximum gas pressure");
			}
		}

		// The same converter goes to whichever source is built.
		MeasurementSource source = isPhidget22LibraryFound() ? new DiedrichGasAirflowPhidget22Source(this, converter) : new DiedrichGasAirflowSource(this, converter);
		return new MeasurementSource[] { source };
	}
}
