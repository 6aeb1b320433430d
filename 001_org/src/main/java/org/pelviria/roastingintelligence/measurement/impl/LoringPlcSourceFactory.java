/*
 * Configures and builds a LoringPlcSource. It reports Fahrenheit for the four temperatures and
 * percent for gas, and lists a machine version parameter ahead of the inherited network
 * parameters. setup() records the chosen version, which is passed to the single source it creates.
 * Auto-start is reported as supported for every parameter set.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * {@link NetworkSourceFactory} implementation for Loring Coffee Roasters 
 * with a Modbus networked PLC.
 * Supported measurements: bean, inlet, stack and return temperature and gas.
 */
public class LoringPlcSourceFactory extends NetworkSourceFactory {

	/** The parameter name for the roasting machine version */
	private static final String PARAM_VERSION = "version";
	/** Possible versions in the <code>PARAM_VERSION</code> parameter. */
	public enum LoringVersion {
		V1, V2
	}
	/**
	 * V2 is used when setup() never sees a version parameter.
	 */
	private LoringVersion _machineVersion = LoringVersion.V2;
	private final Set<String> _supportedTemperatures = new HashSet<String>(Arrays.asList("beanTemperature", "inletTemperature",
			"stackTemperature", "returnTemperature"));

	@Override
	protected String getDefaultIpAddress() {
		return "192.168.1.199";
	}

	@Override
	public Unit getUnit(String measureName) {
		if (_supportedTemperatures.contains(measureName)) {
			return Unit.FAHRENHEIT;
		} else if ("gas".equals(measureName)) {
			return Unit.PERCENT;
		}
		return null; 
	}

	@Override
	public Set<SourceParameter> getParameters() {
		// LinkedHashSet keeps the version parameter ahead of the inherited ones; callers get an
		// unmodifiable view.
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();

		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class,
				_machineVersion != null ? _machineVersion.name() : null);
		version.setOptions(new String[] {LoringVersion.V1.name(), LoringVersion.V2.name()});
		version.setOptionDisplayName(LoringVersion.V1.name(), "V1.0");
		version.setOptionDisplayName(LoringVersion.V2.name(), "V2.0");
		parameters.add(version);
		parameters.addAll(super.getParameters());

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// Base setup runs first, so its errors are raised before the version is checked.
		super.setup(parameters);

		for (SourceParameter parameter : parameters) {
			if (PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue();
				if (value == null || value.trim().length() == 0) {
					throw new IllegalArgumentException("Version of the Loring machine required!");
				}
				// valueOf matches enum names exactly: "V1" works, but the display name "V1.0" or a
				// lowercase "v1" throws IllegalArgumentException.
				_machineVersion = LoringVersion.valueOf(value);
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		return new MeasurementSource[] { new LoringPlcSource(this, _inetAddress, _machineVersion) };
	}

	@Override
	public boolean supportsAutoStart(Set<SourceParameter> paramSettings) {
		return true;
	}
}
