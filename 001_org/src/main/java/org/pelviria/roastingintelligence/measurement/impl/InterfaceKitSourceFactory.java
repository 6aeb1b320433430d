/*
 * Describes the interface board to the rest of the program: which probe types each measure may
 * use, the unit each measure reports, and two optional numeric parameters. setup reads those
 * parameters from the given set, and getParameters reports them back as strings.
 * getMeasurementSources passes their current values to a single new source. It picks the Phidget22
 * implementation when isPhidget22LibraryFound reports the library, and InterfaceKitSource
 * otherwise.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class InterfaceKitSourceFactory extends Phidget22SourceFactory {

	private static final String PARAM_MIN_VALUE = "minValue";
	private static final String PARAM_MAX_VALUE = "maxValue";

	public static final String PERCENTAGE = "Percentage";
	public static final String PHIDGET_1132 = "Phidget 1132";
	public static final String PHIDGET_1136 = "Phidget 1136";
	public static final String PHIDGET_1138 = "Phidget 1138";

	private Double _minValue;
	private Double _maxValue;

	public InterfaceKitSourceFactory() {}

	@Override
	public int getChannelCount() {
		return 8;
	}

	@Override
	public String[] getTypes(String measureName) {
		// measureName must not be null, because equals is called on it. Only drumPressure is
		// limited to the 1136 probe, and every other measure is offered the three remaining types.
		if (measureName.equals("drumPressure")) {
			return new String[] { PHIDGET_1136 };
		} else {
			return new String[] { PERCENTAGE, PHIDGET_1132, PHIDGET_1138 };
		}
	}

	@Override
	public Unit getUnit(String measureName) {
		if (measureName.equals("gas") || measureName.equals("airflow")) {
			return Unit.PERCENT;
		} else if (measureName.equals("drumPressure")) {
			return Unit.PASCAL;
		} else {
			// Measures other than gas, airflow and drumPressure have no unit, and callers receive
			// null.
			return null;
		}
	}

	@Override
	public Set<SourceParameter> getParameters() {
		// The LinkedHashSet keeps the inherited parameters first, followed by the minimum and then
		// the maximum. An unset value is reported as a parameter with a null value, not left out.
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
		parameters.add(new SourceParameter(PARAM_MIN_VALUE, String.class, _minValue != null ? String.valueOf(_minValue) : null));
		parameters.add(new SourceParameter(PARAM_MAX_VALUE, String.class, _maxValue != null ? String.valueOf(_maxValue) : null));
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		// Both fields are cleared before the loop. A setup that omits either parameter, or gives
		// it a null value, therefore drops any earlier value, and the sources fall back to their
		// own defaults.
		_minValue = null;
		_maxValue = null;
		for (SourceParameter parameter : parameters) {
			if (parameter.getValue() == null) {
				continue;
			}
			if (PARAM_MIN_VALUE.equals(parameter.getName())) {
				// A value that is not a number makes Double.valueOf throw NumberFormatException
				// out of setup, after super.setup has already run.
				_minValue = Double.valueOf(parameter.getValue());
			} else if (PARAM_MAX_VALUE.equals(parameter.getName())) {
				_maxValue = Double.valueOf(parameter.getValue());
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			MeasurementSource source;
			if (isPhidget22LibraryFound()) {
				// Each call creates a new source holding the values current at that moment. A
				// later setup does not change sources created earlier.
				source = new InterfaceKitPhidget22Source(this, _minValue, _maxValue);
			} else {
				source = new InterfaceKitSource(this, _minValue, _maxValue);
			}
			return new MeasurementSource[] { source };
		} catch (Exception ex) {
			// Any failure while constructing the source is wrapped in an IOException, which keeps
			// the original as its cause.
			throw new IOException("Error instantiating " + InterfaceKitSource.class.getName(), ex);
		}
	}
}
