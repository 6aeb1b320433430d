/*
 * Builds the serial Modbus source for one of two controller variants, chosen by the version
 * parameter. getParameters offers the version choice ahead of the inherited serial parameters.
 * setup stores the chosen variant, and getMeasurementSources creates a source for it on the
 * configured port with line settings specific to that variant.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class WatlowEzZoneSourceFactory extends SerialSourceFactory {
	
	public enum SanFranciscanVersion {WATLOW, EUROTHERM};
	
	private static final String PARAM_VERSION = "version";

	private static final String[] TEMPERATURES = {
		"beanTemperature",
		"exhaustTemperature", 
		"environmentalTemperature",
		"gasControl"
	};
	
	private SanFranciscanVersion _version = SanFranciscanVersion.WATLOW;
	
	@Override
	public Unit getUnit(String measureName) {
		// gasControl is checked first because it is also listed in TEMPERATURES. The other listed
		// names are Fahrenheit, and unknown names get null.
		if ("gasControl".equals(measureName)) {
			return Unit.PERCENT;
		}
		for (String temperature : TEMPERATURES) {
			if (temperature.equals(measureName)) {
				return Unit.FAHRENHEIT;
			}
		}
		return null;
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();
		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _version != null ? _version.name() : null);
		version.setOptions(new String[] { SanFranciscanVersion.WATLOW.name(), SanFranciscanVersion.EUROTHERM.name() });
		version.setOptionDisplayName(SanFranciscanVersion.WATLOW.name(), "Watlow EZ-ZONE");
		version.setOptionDisplayName(SanFranciscanVersion.EUROTHERM.name(), "Eurotherm EPC3008");
		parameters.add(version);
		parameters.addAll(super.getParameters());
		// The version comes first because a LinkedHashSet keeps insertion order. Callers cannot
		// modify the returned set.
		return Collections.unmodifiableSet(parameters);
	}


	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// Inherited parameters are applied first. A blank version throws, an unknown name makes
		// valueOf throw IllegalArgumentException, and a set without a version parameter keeps the
		// previous value, which is WATLOW by default.
		super.setup(parameters);
		for (SourceParameter parameter : parameters) {
			if (PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue();
				if (value == null || value.trim().length() == 0) {
					throw new IllegalArgumentException("Version of the San Franciscan machine required!");
				}
				_version = SanFranciscanVersion.valueOf(value);
			}
		}
	}


	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			// The two variants differ in baud rate (9600 versus 19200) and in the stop bits
			// setting. Creation errors are wrapped in IOException, and a _version that matches
			// neither constant returns null.
			if (SanFranciscanVersion.WATLOW.equals(_version)) {
				SerialParameters parameters = new SerialParameters();
				parameters.setPortName(_serialPort);
				parameters.setBaudRate(9600);
				parameters.setDatabits(8);
				parameters.setParity(0);
				parameters.setStopbits(3);
				parameters.setEncoding("rtu");
				parameters.setEcho(false);
	
				return new MeasurementSource[] { new WatlowEzZoneSource(this, parameters) };
			} else if (SanFranciscanVersion.EUROTHERM.equals(_version)) {
				SerialParameters parameters = new SerialParameters();
				parameters.setPortName(_serialPort);
				parameters.setBaudRate(19200);
				parameters.setDatabits(8);
				parameters.setParity(0);
				parameters.setStopbits(1);
				parameters.setEncoding("rtu");
				parameters.setEcho(false);
				return new MeasurementSource[] { new SanFranciscanEurothermSource(this, parameters) };
			}
		} catch (Exception ex) {
			throw new IOException(ex);
		}
		return null;
	}

}
