package org.pelviria.roastingintelligence.measurement.impl.simulation;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Demo control: a simulated machine that takes gas and airflow settings and reports them back,
 * without any device behind it.
 */
public class DeviceSimulatorSourceFactory implements MeasurementSourceFactory {

	private static final String[] TYPES = new String[] { "Default" };

	@Override
	public int getChannelCount() {
		return 0;
	}

	@Override
	public String[] getTypes(String measureName) {
		return TYPES;
	}

	/**
	 * The settings and the values that follow them are percentages. Other names get no unit.
	 */
	@Override
	public Unit getUnit(String measureName) {
		if (DeviceSimulatorSource.supports(measureName)) {
			return Unit.PERCENT;
		}
		return null;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		return Collections.emptySet();
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// nothing to set up
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		return new MeasurementSource[] { new DeviceSimulatorSource(this) };
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
