/*
 * Serial factory for a two-channel Amprobe source that adds a hidden boolean "filter" parameter to
 * the inherited serial parameters. Setup stores that flag after the superclass setup, and while it
 * is true every measure gets the same duplicate-interpolation filter model over its source curve.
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

public class AmprobeSourceFactory extends SerialSourceFactory {

	private boolean _filtered = false;

	@Override
	public int getChannelCount() {
		return 2;
	}

	@Override
	public Unit getUnit(final String name) {
		// TODO: Better way to determine
		if (name.matches(".+Temperature")) {
			return Unit.CELSIUS;
		}
		return null;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		final Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(
		        super.getParameters());
		// The default mirrors the current flag, so after setup the listed parameter shows the
		// value chosen.
		final SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
		filtered.setHidden(true);
		parameters.add(filtered);
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(final Set<SourceParameter> setupParameters) throws Exception {
		super.setup(setupParameters);
		for (SourceParameter parameter : setupParameters) {
			if ("filter".equals(parameter.getName())) {
				// If several parameters are named filter, the last one iterated wins; a set
				// without one leaves the previous flag unchanged.
				_filtered = Boolean.valueOf(parameter.getValue());
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		// Relies on the port name stored by the superclass setup, so setup must run first.
		return new MeasurementSource[] { new AmprobeSource(this, _serialPortName) };
	}

	@Override
	public CurveModel getFilterCurveModel(final String measureName, final CurveModel source) {
		if (_filtered) {
			// The filter ignores measureName and wraps whichever curve is passed.
			return new DuplicateInterpolationCurveModel(source, 0.001, false, false, 3);
		}
		return null;
	}

	@Override
    public boolean supportsFilterOption(final Set<SourceParameter> setupParameters) {
		return true;
	}
}
