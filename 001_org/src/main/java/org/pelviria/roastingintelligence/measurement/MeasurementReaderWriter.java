package org.pelviria.roastingintelligence.measurement;

import java.util.Set;

/**
 * A source that also takes control values, for example gas or airflow setpoints.
 */
public interface MeasurementReaderWriter extends MeasurementSource {

	public void setValue(String field, Double value);

	/**
	 * Null means no lower limit for the field.
	 */
	public Double getMinValue(String field);

	/**
	 * Null means no upper limit for the field.
	 */
	public Double getMaxValue(String field);

	public Set<String> getConfiguredChannels();
}
