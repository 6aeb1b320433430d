/*
 * Describes the Yoctopuce source: two channels, thermocouple type letters K, J, E, T and N,
 * Celsius for names ending in Temperature, and no setup parameters. Each call to
 * getMeasurementSources yields a single YoctopuceSource.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.yoctopuce.YoctoAPI.YTemperature;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class YoctopuceSourceFactory implements MeasurementSourceFactory {
	
	public static final String TYPE_N = "N";

	/**
	 * Maps a probe letter to the library's sensor type constant. Matching is case-sensitive, and
	 * any other value, including null, throws IllegalArgumentException.
	 */
	static int getYoctoSensorType(String type) {
		if ("K".equals(type)) { 
			return YTemperature.SENSORTYPE_TYPE_K;
		} 
		if ("J".equals(type)) { 
			return YTemperature.SENSORTYPE_TYPE_J;
		}
		if ("E".equals(type)) { 
			return YTemperature.SENSORTYPE_TYPE_E;
		}
		if ("T".equals(type)) { 
			return YTemperature.SENSORTYPE_TYPE_T;
		}
		if (TYPE_N.equals(type)) {
			return YTemperature.SENSORTYPE_TYPE_N;
		}
		throw new IllegalArgumentException("Probe type not supported: " + type);
	}

	@Override
	public int getChannelCount() {
		return 2;
	}


	@Override
	public String[] getTypes(String measure) {
		return new String[] { "K", "J", "E", "T", "N" };
	}


	@Override
	public Unit getUnit(String channelName) {
		// The pattern needs at least one character before Temperature: beanTemperature gives
		// Celsius, while a bare Temperature gives null.
		if (channelName.matches(".+Temperature")) {
			return Unit.CELSIUS;
		}
		return null;
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		return Collections.emptySet();
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// nothing to do		
	}


	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		// Each call creates a new source.
		return new MeasurementSource[] { new YoctopuceSource(this) };
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
