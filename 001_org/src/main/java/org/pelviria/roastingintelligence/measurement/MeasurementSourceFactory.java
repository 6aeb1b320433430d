/*
 * Describes a provider of measurement sources: it reports its channel count, type names, units and
 * configurable parameters, is set up with chosen parameter values, and then builds the sources.
 * Defaults supply no warnings, an identity alias, no filter model and no filter or auto-start
 * support, so implementations override only what applies.
 */
package org.pelviria.roastingintelligence.measurement;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.pelviria.roastingintelligence.model.CurveModel;

public interface MeasurementSourceFactory {

	public int getChannelCount();

	public String[] getTypes(String defaultName);

	public Unit getUnit(String name);

	public Set<SourceParameter> getParameters();

	public void setup(Set<SourceParameter> setupParameters) throws Exception;

	public default List<String> getSetupWarnings() {
		return Collections.emptyList();
	}

	public MeasurementSource[] getMeasurementSources() throws IOException;

	//
	// Optional overrides
	//
	public default String getAlias(final String type) {
		return type;
	}

	/**
	 * A null result means no filtered curve is offered for the measure.
	 */
	public default CurveModel getFilterCurveModel(final String measureName, final CurveModel source) {
		return null;
	}

	public default boolean supportsFilterOption(final Set<SourceParameter> setupParameters) {
		return false;
	}

	public default boolean supportsAutoStart(final Set<SourceParameter> setupParameters) {
		return false;
	}
}
