/*
 * Configures the sources for Trinitas roasters. It adds a version choice (T2 or T7) and a hidden
 * filter flag to the inherited serial-port parameter. setup stores these values, and
 * getMeasurementSources then builds the matching T2 or T7 source on the stripped port name.
 * Smoothing of temperature curves applies only to a filtered T2.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.DuplicateInterpolationCurveModel;

public class TrinitasSourceFactory extends SerialSourceFactory {
	public static enum TrinitasVersion {T2, T7};
	
	private static final String PARAM_VERSION = "version";
	
	/**
	 * Defaults to T2 with filtering off until setup receives other values.
	 */
	private TrinitasVersion _version = TrinitasVersion.T2;
	private boolean _filtered = false;
	
	@Override
	public Unit getUnit(String measureName) {
		if("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		} else if("gas".equals(measureName) || "airflow".equals(measureName)) {
			return Unit.PERCENT;
		}
		return null;
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>();
		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _version != null ? _version.name() : null);
		version.setOptions(new String[] {TrinitasVersion.T2.name(), TrinitasVersion.T7.name()});
		parameters.add(version);
		// Stored as the text "true" or "false" and hidden, so it is not shown among the ordinary
		// parameters.
		SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
		filtered.setHidden(true);
		parameters.add(filtered);
		// The inherited serial-port parameter comes last, giving the order version, filter,
		// serialPort.
		parameters.addAll(super.getParameters());
		
		return Collections.unmodifiableSet(parameters);
	}
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// Runs first so the serial port is checked and _serialPortName is set before the version
		// is read.
		super.setup(parameters);
		for(SourceParameter parameter : parameters) {
			if(PARAM_VERSION.equals(parameter.getName())) {
				String version = parameter.getValue();
				if(version == null || version.trim().length() == 0) throw new IllegalArgumentException("Version of the Trinitas Roastermachine required!");
				// valueOf throws IllegalArgumentException for any text other than "T2" or "T7",
				// including lowercase forms.
				_version = TrinitasVersion.valueOf(version);
			} else if("filter".equals(parameter.getName())) {
				// Any value other than "true", ignoring case, turns filtering off.
				_filtered = Boolean.valueOf(parameter.getValue());
			}
		}
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			if(TrinitasVersion.T2.equals(_version)) {
				return new MeasurementSource[] {new TrinitasT2Source(this, _serialPortName)};
			} else if(TrinitasVersion.T7.equals(_version)) {
				return new MeasurementSource[] {new TrinitasT7Source(this, _serialPortName)};
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new IOException("Error initializing Measurement source", ex);
		}
	}
	
	@Override
	public CurveModel getFilterCurveModel(String channelName, CurveModel source) {
		// Returns a wrapping curve model only when all three conditions hold, e.g.
		// "beanTemperature" on a filtered T2; for other channels, versions, or when filtering is
		// off, the result is null.
		return _filtered && TrinitasVersion.T2.equals(_version) && channelName.matches(".+Temperature") ? new DuplicateInterpolationCurveModel(source, 0.1) : null;
	}
	
	@Override
	public boolean supportsFilterOption(Set<SourceParameter> parameters) {
		for(SourceParameter parameter : parameters) {
			// A non-null version that is not an enum name makes valueOf throw instead of returning
			// false.
			if(PARAM_VERSION.equals(parameter.getName()) && parameter.getValue() != null && TrinitasVersion.T2.equals(TrinitasVersion.valueOf(parameter.getValue()))) {
				return true;
			}
		}
		return false;
	}
}
